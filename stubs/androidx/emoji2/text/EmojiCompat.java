// Stand-in for emoji2's EmojiCompat (not served): only its metadata loader callback.
package androidx.emoji2.text;

public final class EmojiCompat {
    private EmojiCompat() {}

    public interface MetadataRepoLoaderCallback {
        void onLoaded(MetadataRepo repository);

        void onFailed(Throwable error);
    }
}
