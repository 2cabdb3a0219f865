// Stand-in for emoji2's background loader callback (not served), under the name that the tree gives
// it: hands the outcome on to the caller's callback, then shuts the loading executor down.
package fonts;

import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback;
import androidx.emoji2.text.MetadataRepo;

import java.util.concurrent.ThreadPoolExecutor;

public final class MainThreadCommand implements MetadataRepoLoaderCallback {
    private final MetadataRepoLoaderCallback callback;
    private final ThreadPoolExecutor executor;

    public MainThreadCommand(MetadataRepoLoaderCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onLoaded(MetadataRepo repository) {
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
