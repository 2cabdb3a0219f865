/*
 * Shows a captured bitmap over a source view and uploads the same bitmap into a Flutter surface
 * texture, whose id it exposes. capture puts the bitmap in the view's overlay, sizes the texture
 * buffer, then draws into the texture on the given executor; the outcome is posted back through
 * the handler, which replies with success or a scene-pixels error. release removes the overlay and
 * frees the texture, but while an upload is running it only marks the snapshot retired and
 * finishCapture does the cleanup. A snapshot takes one capture: later ones are rejected once a
 * presentation exists or after release.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.concurrent.Executor;

final class WebViewSceneSnapshot {
  /**
   * Makes cleanup run only once, whether it is reached from release or from finishCapture.
   */
  private boolean cleaned;
  private BitmapDrawable presentation;
  private boolean retired;
  private final TextureRegistry.SurfaceTextureEntry texture;
  private final View source;
  /**
   * True from capture until finishCapture runs on the handler; while set, release defers cleanup
   * so the texture is not released during the background draw.
   */
  private boolean uploading;

  public WebViewSceneSnapshot(TextureRegistry textures, View source) {
    // The registry must be a FlutterRenderer, or this cast throws ClassCastException.
    texture = ((FlutterRenderer) textures).createSurfaceTexture();
    this.source = source;
  }

  public static void drawCapture(
      WebViewSceneSnapshot snapshot, Bitmap bitmap, Handler handler, MethodChannel.Result reply) {
    snapshot.captureInto(bitmap, handler, reply);
  }

  public static void completeCapture(
      WebViewSceneSnapshot snapshot, Exception error, MethodChannel.Result reply) {
    snapshot.finishCapture(error, reply);
  }

  /**
   * Recycles the presented bitmap and releases the texture; release removes the overlay before
   * this runs.
   */
  private void cleanup() {
    if (cleaned) {
      return;
    }

    cleaned = true;
    if (presentation != null) {
      presentation.getBitmap().recycle();
      presentation = null;
    }
    texture.release();
  }

  private void finishCapture(Exception error, MethodChannel.Result reply) {
    // Runs on the handler after the upload; if release arrived meanwhile, its deferred cleanup
    // happens here before the reply.
    uploading = false;
    if (retired) {
      cleanup();
    }
    if (error == null) {
      reply.success(null);
    } else {
      reply.error("scene-pixels", error.toString(), null);
    }
  }

  /**
   * Runs on the executor; lockCanvas(null) locks the whole surface, and the bitmap is drawn scaled
   * to the full canvas.
   */
  private void captureInto(Bitmap surfaceBitmap, Handler handler, MethodChannel.Result reply) {
    Exception error = null;
    Surface output = null;
    try {
      output = new Surface(texture.surfaceTexture());
      Canvas canvas = output.lockCanvas(null);
      try {
        canvas.drawBitmap(
            surfaceBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
      } finally {
        // Unlocking in finally posts the canvas even when the draw throws, so the surface is never
        // left locked.
        output.unlockCanvasAndPost(canvas);
      }
    } catch (RuntimeException e) {
      error = e;
    } finally {
      if (output != null) {
        // The Surface is released on every path, while the texture itself stays alive until
        // cleanup.
        output.release();
      }
    }

    // error is reassigned above, so the lambda needs this final copy.
    Exception finalError = error;
    handler.post(() -> finishCapture(finalError, reply));
  }

  public void capture(
      Bitmap surfaceBitmap, Executor executor, Handler handler, MethodChannel.Result reply) {
    if (surfaceBitmap == null) {
      // A null bitmap gets an error and changes no state.
      reply.error("scene-pixels", "Presented texture is pending", null);
      return;
    }
    if (retired || presentation != null) {
      // The incoming bitmap is not kept on this path, so it is recycled before the error reply.
      surfaceBitmap.recycle();
      reply.error("scene-pixels", "Scene texture retired", null);
      return;
    }

    // Set before the executor runs, so a release in between defers cleanup until finishCapture.
    uploading = true;
    presentation = new BitmapDrawable(source.getResources(), surfaceBitmap);
    // The bitmap is stretched to the source view's current size, whatever its own dimensions.
    presentation.setBounds(0, 0, source.getWidth(), source.getHeight());
    source.getOverlay().add(presentation);
    // The buffer is sized to the bitmap, so the canvas in captureInto matches its pixels one to
    // one.
    texture.surfaceTexture().setDefaultBufferSize(
        surfaceBitmap.getWidth(), surfaceBitmap.getHeight());
    executor.execute(() -> captureInto(surfaceBitmap, handler, reply));
  }

  public long id() {
    return texture.id();
  }

  public void release() {
    // Repeated calls do nothing once retired is set.
    if (retired) {
      return;
    }
    retired = true;
    if (presentation != null) {
      // Removing the overlay at once hides the snapshot even while the upload is still running.
      source.getOverlay().remove(presentation);
    }
    if (!uploading) {
      cleanup();
    }
  }
}
