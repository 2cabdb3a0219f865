// Stand-in for emoji2's font-request metadata loader (not served), under the name that the tree
// gives it: its lock, callback, context, font provider helper and executor, loading, fetching the
// font and cleaning up, which clears the callback.
package loaders;

import android.content.Context;

import emoji.LoadCallback;

import fonts.FontResult;

import java.util.concurrent.Executor;

public abstract class ChangedReplyHandler {
    public final Object lock = new Object();
    public LoadCallback callback;
    public Context context;
    public io.sentry.util.g_2 fontProvider;
    public Executor executor;

    public abstract void load(LoadCallback callback);

    public abstract FontResult fetchFont();

    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }
}
