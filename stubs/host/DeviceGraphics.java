// Stand-in for two pieces of the device's graphics that Robolectric's legacy graphics lacks
// (Robolectric shadows, named in robolectric.properties): PixelCopy from a Surface over the
// GeckoView stand-in's DisplayTexture (Robolectric's copies only a window's own surface), and
// Bitmap.createBitmap with a transforming Matrix (Robolectric's keeps no pixels for one).
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import org.mozilla.geckoview.DisplayTexture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSurface;

public final class DeviceGraphics {
    private DeviceGraphics() {
    }

    @Implements(PixelCopy.class)
    public static final class PixelCopyShadow {
        /** Copies srcRect of the texture's frame into dest, scaled to it, and reports on the handler. */
        @Implementation
        protected static void request(Surface source, Rect srcRect, Bitmap dest,
                PixelCopy.OnPixelCopyFinishedListener listener, Handler listenerThread) {
            if (srcRect != null && srcRect.isEmpty()) {
                throw new IllegalArgumentException("sourceRect is empty");
            }
            SurfaceTexture texture = ((ShadowSurface) Shadow.extract(source)).getSurfaceTexture();
            // An invalid surface reports ERROR_SOURCE_INVALID here; Android's PixelCopy throws
            // IllegalArgumentException for it up front, and also checks that dest is mutable and
            // not recycled.
            Bitmap frame = texture instanceof DisplayTexture && source.isValid() ? ((DisplayTexture) texture).pixels : null;
            Rect bounds = frame == null ? null : new Rect(0, 0, frame.getWidth(), frame.getHeight());
            Rect from = srcRect != null ? srcRect : bounds;
            int result = PixelCopy.ERROR_SOURCE_INVALID;
            if (bounds != null && bounds.contains(from)) {
                Bitmap part = Bitmap.createScaledBitmap(Bitmap.createBitmap(frame, from.left, from.top, from.width(), from.height()),
                        dest.getWidth(), dest.getHeight(), false);
                int[] argb = new int[dest.getWidth() * dest.getHeight()];
                part.getPixels(argb, 0, dest.getWidth(), 0, 0, dest.getWidth(), dest.getHeight());
                dest.setPixels(argb, 0, dest.getWidth(), 0, 0, dest.getWidth(), dest.getHeight());
                result = PixelCopy.SUCCESS;
            }
            int copied = result;
            listenerThread.post(() -> listener.onPixelCopyFinished(copied));
        }
    }

    @Implements(Bitmap.class)
    public static final class BitmapShadow extends ShadowLegacyBitmap {
        /** The source region mapped through m, each pixel taken from where it maps back to. */
        @Implementation
        protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
            // filter is ignored on this path: each pixel takes the nearest source sample, where
            // Android filters when filter is true.
            if (m == null || m.isIdentity()) {
                return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
            }
            RectF bounds = new RectF(0, 0, width, height);
            m.mapRect(bounds);
            Bitmap out = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), source.getConfig());
            Matrix back = new Matrix();
            m.invert(back);
            float[] point = new float[2];
            for (int j = 0; j < out.getHeight(); j++) {
                for (int i = 0; i < out.getWidth(); i++) {
                    point[0] = bounds.left + i + 0.5f;
                    point[1] = bounds.top + j + 0.5f;
                    back.mapPoints(point);
                    int sx = (int) Math.floor(point[0]);
                    int sy = (int) Math.floor(point[1]);
                    if (sx >= 0 && sy >= 0 && sx < width && sy < height) {
                        out.setPixel(i, j, source.getPixel(x + sx, y + sy));
                    }
                }
            }
            return out;
        }
    }
}
