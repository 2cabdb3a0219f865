// Stand-in for media3's Log (not served), under the name that the tree gives it: an error goes to
// the platform log.
package media;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {}

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
