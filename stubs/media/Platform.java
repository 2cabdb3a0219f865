// Stand-in for media3's Util constants (not served), under the name that the tree gives it.
package media;

import android.os.Build;

public final class Platform {
    public static final String name = Build.DEVICE;

    private Platform() {}
}
