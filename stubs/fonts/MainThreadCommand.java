// Stand-in for emoji2's background loader callback (not served), under the name that the tree gives
// it: hands the outcome on to the caller's callback, then shuts the loading executor down.
package fonts;

import emoji.LoadCallback;

import java.util.concurrent.ThreadPoolExecutor;

import text.MessageChannel;

public final class MainThreadCommand implements LoadCallback {
    private final LoadCallback callback;
    private final ThreadPoolExecutor executor;

    public MainThreadCommand(LoadCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MessageChannel repository) {
        try {
            callback.onLoaded(repository);
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public void onFailed(Throwable error) {
        try {
            callback.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}
