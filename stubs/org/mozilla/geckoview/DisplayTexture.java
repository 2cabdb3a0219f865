// Stand-in for GeckoView's texture back end (not served): the SurfaceTexture of the display's
// TextureView, whose pixels are the frame that Gecko would composite into it. Nothing renders
// here, so the frame stays blank, as the stand-in's captures are; it is sized with the TextureView.
// host.DeviceGraphics copies it for PixelCopy.
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

public final class DisplayTexture extends SurfaceTexture {
    public Bitmap pixels;

    DisplayTexture() {
        super(false);
    }

    /** TextureView sets the buffer size to its own on every size change. */
    @Override
    public void setDefaultBufferSize(int width, int height) {
        super.setDefaultBufferSize(width, height);
        pixels = width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
    }
}
