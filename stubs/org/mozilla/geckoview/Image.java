// Stand-in for GeckoView (not served): an extension's icon, decoded from the package's bytes.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Image {
    private final byte[] bytes;

    Image(byte[] bytes) {
        this.bytes = bytes;
    }

    public GeckoResult<Bitmap> getBitmap(int size) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return GeckoResult.fromException(new IllegalArgumentException("The icon is not an image"));
        }
        return GeckoResult.fromValue(Bitmap.createScaledBitmap(bitmap, size, size, true));
    }
}
