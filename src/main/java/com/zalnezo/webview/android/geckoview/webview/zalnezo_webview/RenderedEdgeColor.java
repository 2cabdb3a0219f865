/*
 * Samples a colour along each of the four inner edges of a TextureView, inset by the given
 * amounts, and replies with one value per edge. Capture copies the bands one at a time with
 * PixelCopy, with callbacks on a main-looper Handler, in the order top, right, bottom, left; each
 * callback adds a colour and calls next for the following band. A native routine picks the colour
 * from each band bitmap, and a negative result becomes null for that edge. The reply gets the
 * four-entry list, or null if the texture became unavailable, changed size, a copy failed or a
 * request threw.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class RenderedEdgeColor {
  public static final class Capture {
    /**
     * Set by finish; later callbacks and next calls return early, so the reply fires once.
     */
    boolean complete;
    /**
     * Its size is also the index of the next band to copy, from 0 to 4.
     */
    final List<Long> colors = new ArrayList<>(2);
    final float density;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Rect[] bands;
    final Consumer<List<Long>> reply;
    Surface surface;
    final TextureView texture;
    final int width;
    final int height;

    public Capture(
        TextureView texture,
        float density,
        float topInset,
        float rightInset,
        float bottomInset,
        float leftInset,
        Consumer<List<Long>> reply) {
      this.texture = texture;
      this.density = density;
      this.reply = reply;
      Rect[] bands = new Rect[4];
      width = texture.getWidth();
      height = texture.getHeight();
      // Insets are rounded and clamped so left and top stay inside the view and right and bottom
      // lie at least one pixel past them; width 100 with insets left 10 and right 20 gives left 10
      // and right 80.
      int left = Math.min(width - 1, Math.max(0, Math.round(leftInset)));
      int top = Math.min(height - 1, Math.max(0, Math.round(topInset)));
      int right = Math.max(left + 1, width - Math.max(0, Math.round(rightInset)));
      int bottom = Math.max(top + 1, height - Math.max(0, Math.round(bottomInset)));
      // Band thickness is 5 dp scaled by density, at least 1 px and no larger than the inset area;
      // density 2.5 gives round(12.5) = 13.
      int sample = Math.max(1, Math.min(right - left, Math.round(5 * density)));
      int band = Math.max(1, Math.min(bottom - top, Math.round(5 * density)));
      // Side bands start below the top band and end above the bottom band, keeping at least one
      // row; top 0, bottom 200 and band 13 give rows 13 to 187.
      int bandTop = Math.min(bottom - 1, top + band);
      int bandBottom = Math.max(bandTop + 1, bottom - band);
      // Band order top, right, bottom, left matches the order in which colors is filled.
      bands[0] = new Rect(left, top, right, top + band);
      bands[1] = new Rect(right - sample, bandTop, right, bandBottom);
      bands[2] = new Rect(left, bottom - band, right, bottom);
      bands[3] = new Rect(left, bandTop, left + sample, bandBottom);
      this.bands = bands;
    }

    public void accept(Bitmap bitmap) {
      Bitmap sampleBitmap = bitmap;
      // The side bands are rotated so that every band is sampled horizontally.
      if (colors.size() == 1 || colors.size() == 3) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        sampleBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
      }
      long color = sampleEdgeColor(sampleBitmap, density);
      // Only the rotated copy is recycled here; the original bitmap is recycled by the PixelCopy
      // callback's finally.
      if (sampleBitmap != bitmap) {
        sampleBitmap.recycle();
      }
      // Negative native results are stored as null, so the list keeps one slot per band.
      colors.add(color < 0 ? null : color);
      next();
    }

    /**
     * Releases the Surface before replying; result is the colors list on success and null on any
     * failure.
     */
    public void finish(List<Long> result) {
      if (complete) {
        return;
      }
      complete = true;
      if (surface != null) {
        surface.release();
      }
      reply.accept(result);
    }

    public void next() {
      if (complete) {
        return;
      }
      // Bands were computed from the size at construction, so a texture that is gone or resized
      // ends the capture with null.
      if (!texture.isAvailable()
          || width <= 0
          || height <= 0
          || texture.getWidth() != width
          || texture.getHeight() != height) {
        finish(null);
        return;
      }
      if (colors.size() == bands.length) {
        finish(colors);
        return;
      }
      Rect band = bands[colors.size()];
      Bitmap bitmap =
          Bitmap.createBitmap(band.width(), band.height(), Bitmap.Config.ARGB_8888);
      try {
        // The Surface wrapping the SurfaceTexture is created once, reused for all four copies, and
        // released by finish.
        if (surface == null) {
          surface = new Surface(texture.getSurfaceTexture());
        }
        PixelCopy.request(
            surface,
            band,
            bitmap,
            result -> {
              try {
                if (result == PixelCopy.SUCCESS) {
                  accept(bitmap);
                } else {
                  finish(null);
                }
              } finally {
                bitmap.recycle();
              }
            },
            handler);
      } catch (RuntimeException error) {
        // If creating the Surface or issuing the request throws, the bitmap is freed here and the
        // capture ends with null.
        bitmap.recycle();
        finish(null);
      }
    }
  }

  static {
    // Runs once when the class is initialized; select is native and needs this library.
    System.loadLibrary("zalnezo_edge_color");
  }

  /**
   * Returns the native result unchanged; Capture treats a negative value as no colour.
   */
  public static long sampleEdgeColor(Bitmap bitmap, double density) {
    return select(bitmap, density);
  }

  private static native long select(Bitmap bitmap, double density);

  public static void capture(
      TextureView texture,
      float density,
      float topInset,
      float rightInset,
      float bottomInset,
      float leftInset,
      Consumer<List<Long>> reply) {
    // Starts the chain; the reply comes later on the main looper, or synchronously from next if
    // the texture is already unusable.
    new Capture(texture, density, topInset, rightInset, bottomInset, leftInset, reply).next();
  }
}
