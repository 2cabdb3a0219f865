/*
 * Resizes a bitmap to a requested size, or hands the same bitmap back when there is nothing to
 * change.
 */
package bitmaps;

import android.graphics.Bitmap;
import android.util.Size;

public final class BitmapSizing {
    private BitmapSizing() {}

    /** Scales the bitmap to the given size; a null bitmap or size, or the same size, leaves it. */
    public static Bitmap applySizing(Bitmap bitmap, Size sizing) {
        if (bitmap == null || sizing == null
                || (bitmap.getWidth() == sizing.getWidth() && bitmap.getHeight() == sizing.getHeight())) {
            return bitmap;
        }
        // Returns a second, filtered bitmap; the original is neither changed nor recycled here, so
        // the caller owns both. Example: 400x300 asked as 200x150 gives a new 200x150 bitmap.
        return Bitmap.createScaledBitmap(bitmap, sizing.getWidth(), sizing.getHeight(), true);
    }
}
