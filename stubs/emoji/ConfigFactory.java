// Stand-in for emoji2's DefaultEmojiCompatConfig (not served), under the name that the tree gives
// it. The lookup of a system emoji font provider is not rebuilt, so no config is found and create
// answers null, as the library does on a device without one.
package emoji;

import android.content.Context;

import fonts.FontProviderHolder;

public final class ConfigFactory {
    private ConfigFactory() {}

    public static FontProviderHolder create(Context context) {
        return null;
    }
}
