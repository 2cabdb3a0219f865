// Stand-in for androidx.core's TypefaceCompat (not served), under the name that the tree gives it:
// builds a typeface from the first fetched font's file, or null if it can't be read.
package graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.IOException;

public final class TypefaceFactory {
    private TypefaceFactory() {}

    public static Typeface create(Context context, FontInfo[] fonts, int style) {
        // Only fonts[0] is used here; TypefaceCompat chooses among all the given fonts by style.
        try (ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(fonts[0].uri, "r")) {
            return file == null ? null : Typeface.create(new Typeface.Builder(file.getFileDescriptor()).build(), style);
        } catch (IOException e) {
            return null;
        }
    }
}
