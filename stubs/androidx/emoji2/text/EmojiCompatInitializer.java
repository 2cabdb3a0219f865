// Stand-in for emoji2's EmojiCompatInitializer (not served): only the context of its background
// default loader.
package androidx.emoji2.text;

import android.content.Context;

public final class EmojiCompatInitializer {
    private EmojiCompatInitializer() {}

    public static class BackgroundDefaultLoader {
        public Context context;
    }
}
