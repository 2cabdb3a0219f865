// Stand-in for GeckoView (not served): a session's display on a surface. Nothing is drawn, so a
// capture is a blank bitmap of the surface's size.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.view.Surface;

/**
 * Keeps the latest SurfaceInfo from surfaceChanged and drops it on surfaceDestroyed, and
 * capturePixels reads that field, failing its result when no surface is set.
 */
public class GeckoDisplay {
    final GeckoSession session;
    private SurfaceInfo surface;

    GeckoDisplay(GeckoSession session) {
        this.session = session;
    }

    public void surfaceChanged(SurfaceInfo info) {
        surface = info;
    }

    public void surfaceDestroyed() {
        surface = null;
    }

    public GeckoResult<Bitmap> capturePixels() {
        SurfaceInfo info = surface;
        if (info == null) {
            return GeckoResult.fromException(new IllegalStateException("No surface for this display"));
        }
        return GeckoResult.fromValue(Bitmap.createBitmap(info.width, info.height, Bitmap.Config.ARGB_8888));
    }

    public static class SurfaceInfo {
        final Surface surface;
        final int width;
        final int height;

        SurfaceInfo(Builder builder) {
            surface = builder.surface;
            width = builder.width;
            height = builder.height;
        }

        public static class Builder {
            private final Surface surface;
            private int width;
            private int height;

            public Builder(Surface surface) {
                this.surface = surface;
            }

            public Builder size(int width, int height) {
                this.width = width;
                this.height = height;
                return this;
            }

            public SurfaceInfo build() {
                return new SurfaceInfo(this);
            }
        }
    }
}
