// Stand-in for emoji2's MetadataRepo (not served), under the name that the tree gives it: the
// emoji typeface and its metadata.
package text;

import android.graphics.Typeface;

public final class MessageChannel {
    public final Typeface typeface;
    public final Object metadata;

    public MessageChannel(Typeface typeface, Object metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
