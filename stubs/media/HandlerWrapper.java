// Stand-in for media3's HandlerWrapper (not served), under the name that the tree gives it: posts
// to the platform handler that it wraps.
package media;

import android.os.Handler;

public final class HandlerWrapper {
    public Handler handler;

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
