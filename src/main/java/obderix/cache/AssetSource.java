/*
 * A mutable holder of one asset file descriptor, which is null until set.
 */
package obderix.cache;

import android.content.res.AssetFileDescriptor;

/** The asset descriptor that AssetReader reads. */
public final class AssetSource {
    public AssetFileDescriptor descriptor;
}
