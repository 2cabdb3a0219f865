// Stand-in for emoji2's DefaultEmojiCompatConfig (not served). The lookup of a system emoji font
// provider is not rebuilt, so no config is found and create answers null, as the library does on a
// device without one.
package androidx.emoji2.text;

import android.content.Context;

public final class DefaultEmojiCompatConfig {
    private DefaultEmojiCompatConfig() {}

    public static FontRequestEmojiCompatConfig create(Context context) {
        return null;
    }
}
