// Stand-in for media3's Util helpers (not served), under the name that the tree gives it.
package platform;

import android.content.Context;
import android.media.AudioManager;

import java.util.Locale;

public final class SystemUtils {
    private SystemUtils() {}

    public static String toUpperInvariant(String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }

    public static AudioManager audioManager(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
