// Stand-in for emoji2's FontRequestEmojiCompatConfig (not served): its metadata loader; the loader's
// lock, callback, context, font provider helper and executor, loading, fetching the font and
// cleaning up, which clears the callback; and the font provider helper, of which no member is called.
package androidx.emoji2.text;

import android.content.Context;

import androidx.core.provider.FontsContractCompat.FontInfo;

import java.util.concurrent.Executor;

public class FontRequestEmojiCompatConfig {
    public FontRequestMetadataLoader loader;

    public static class FontProviderHelper {
    }

    public abstract static class FontRequestMetadataLoader {
        public final Object lock = new Object();
        public EmojiCompat.MetadataRepoLoaderCallback callback;
        public Context context;
        public FontProviderHelper fontProvider;
        public Executor executor;

        public abstract void load(EmojiCompat.MetadataRepoLoaderCallback callback);

        public abstract FontInfo fetchFont();

        public void cleanUp() {
            synchronized (lock) {
                // Only the callback is cleared; androidx also drops its handler and executor and
                // unregisters its content observer.
                callback = null;
            }
        }
    }
}
