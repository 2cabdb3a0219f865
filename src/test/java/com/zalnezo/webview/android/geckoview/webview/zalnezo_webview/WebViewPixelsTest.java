/*
 * Tests the Gecko web view's pixel paths through the engine's channels: screenshots cropped and
 * scaled by a region and target width, the single colour of an edge band, textures for scene
 * snapshots, and keyboard padding. Each test builds a view through the platform-view factory under
 * a numeric id, sizes it by hand, and talks to it on channels whose names end in that id. The
 * activity is launched before each test and destroyed after it, so every test starts with the
 * newest engine and a fresh set of views.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;

import com.zalnezo.webview.android.geckoview.PluginLaunch;
import com.zalnezo.webview.android.geckoview.WebViewScreenshot;
import com.zalnezo.webview.android.geckoview.webview.WebViewChannelDelegate;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.zalnezo.browser.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.DisplayTexture;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewPixelsTest {
    /**
     * Prefix of the screenshot host channel; capture appends the view id, so each view answers on
     * its own channel.
     */
    private static final String CAPTURE = "dev.flutter.pigeon.zalnezo_webview.WebViewScreenshotHostApi.capture.";

    private ActivityController<MainActivity> main;
    private FlutterEngineWrapper engine;

    @Before
    public void launch() {
        main = PluginLaunch.launch();
        // Read after launching, so it is the engine the launched activity created.
        engine = FlutterEngineWrapper.latest;
    }

    @After
    public void finish() {
        main.destroy();
    }

    /** A view of the given size in pixels (the stand-in's density is 1). */
    private ZalnezoWebView create(int id, int width, int height) {
        FlutterWebView view = (FlutterWebView) engine.platformViews.create("com.zalnezo/zalnezo_webview_gecko", id, Map.of());
        // Runs the work the factory posted to the main looper before the view is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // Measures and lays out with exact specs, because no layout pass runs otherwise, which
        // leaves the view at 0 by 0 (test view 2 relies on this).
        view.webView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.webView.layout(0, 0, width, height);
        return view.webView;
    }

    private List<?> capture(int id, WebViewScreenshot.ScreenshotRegion region, Double targetWidth) {
        // afterScreenUpdates is false, so the current frame is read without waiting for a redraw.
        WebViewScreenshot.ScreenshotRequest request = new WebViewScreenshot.ScreenshotRequest.Builder()
                .setRegion(region).setTargetWidth(targetWidth).setAfterScreenUpdates(false).build();
        // The request goes in a mutable list as the call's single argument, and the reply list is
        // returned as it is: a frame or null at index 0 on success, or an error list.
        return (List<?>) engine.dart.send(CAPTURE + id, new ArrayList<>(List.of(request))).await(1000).value;
    }

    private static WebViewScreenshot.ScreenshotRegion region(double x, double y, double width, double height) {
        return new WebViewScreenshot.ScreenshotRegion.Builder().setX(x).setY(y).setWidth(width).setHeight(height).build();
    }

    @Test
    public void captureAnswersTheCroppedScaledFrameAndErrorsWithoutADisplay() {
        // The pixel numbers below equal view sizes only while the density is 1.
        assertEquals(1f, main.get().getResources().getDisplayMetrics().density, 0);
        create(1, 200, 100);
        WebViewScreenshot.ScreenshotFrame frame =
                (WebViewScreenshot.ScreenshotFrame) capture(1, region(10, 20, 100, 40), 50.0).get(0);
        assertEquals(List.of(50L, 20L, 200L), List.of(frame.getWidth(), frame.getHeight(), frame.getRowBytes()));
        assertEquals(50 * 20 * 4, frame.getPixels().length);
        assertEquals(WebViewScreenshot.ScreenshotPixelFormat.RGBA8888, frame.getFormat());
        // With no region and no target width, the whole 200 by 100 view comes back unscaled, with
        // 800 bytes per row.
        frame = (WebViewScreenshot.ScreenshotFrame) capture(1, null, null).get(0);
        assertEquals(List.of(200L, 100L, 800L), List.of(frame.getWidth(), frame.getHeight(), frame.getRowBytes()));

        // A region starting at x 300 lies fully outside the 200-pixel-wide view, so the reply
        // holds null, not an error.
        assertNull(capture(1, region(300, 0, 10, 10), null).get(0));
        // A view laid out at 0 by 0 has nothing to read, so the capture answers with a
        // three-element error list.
        create(2, 0, 0);
        List<?> error = capture(2, null, null);
        assertEquals(3, error.size());
        assertTrue(String.valueOf(error.get(0)).contains("Display not attached"));
    }

    @Test
    public void edgeColourIsTheBandsOneColourAndNoneWhenTheBandIsMixedOrBlank() {
        Bitmap band = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888);
        band.eraseColor(0xFF336699);
        // A single off-colour pixel inside the band still gives the band's colour.
        band.setPixel(3, 4, Color.RED);
        assertEquals(0xFF336699L, RenderedEdgeColor.sampleEdgeColor(band, 2.0));
        // Turning half of the bottom row (50 of 100 pixels) white makes the band mixed, which
        // gives -1.
        for (int x = 0; x < 50; x++) {
            band.setPixel(x, 9, Color.WHITE);
        }
        assertEquals(-1, RenderedEdgeColor.sampleEdgeColor(band, 2.0));
        // A fully transparent band counts as blank and also gives -1.
        band.eraseColor(Color.TRANSPARENT);
        assertEquals(-1, RenderedEdgeColor.sampleEdgeColor(band, 2.0));
    }

    @Test
    public void edgeColoursAreSampledFromTheDisplayInsideDartsInsets() {
        ZalnezoWebView view = create(5, 200, 100);
        // Paints straight into the bitmap behind the texture view's surface, which is what the
        // edge sampling reads.
        Bitmap pixels = ((DisplayTexture) ((TextureView) view.getChildAt(0)).getSurfaceTexture()).pixels;
        pixels.eraseColor(0xFF336699);
        // The top 5 rows are red and the rest is the fill colour.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 5; y++) {
                pixels.setPixel(x, y, Color.RED);
            }
        }
        String channel = WebViewChannelDelegate.METHOD_CHANNEL_NAME_PREFIX + 5;
        // With a top inset of 0 the first of the four colours is the red band; with a top inset of
        // 5 it is the fill colour, so sampling starts below the inset.
        assertEquals(Arrays.asList(0xFFFF0000L, 0xFF336699L, 0xFF336699L, 0xFF336699L),
                engine.dart.invokeMethod(channel, "sampleEdgeColor", Map.of("top", 0)).await(5000).value);
        assertEquals(Arrays.asList(0xFF336699L, 0xFF336699L, 0xFF336699L, 0xFF336699L),
                engine.dart.invokeMethod(channel, "sampleEdgeColor", Map.of("top", 5)).await(5000).value);
    }

    @Test
    public void sceneTextureIsRegisteredFilledOnceAndReleased() {
        create(3, 40, 20);
        String channel = WebViewChannelDelegate.METHOD_CHANNEL_NAME_PREFIX + 3;
        // The reply is the id under which the renderer registered the texture.
        long texture = ((Number) engine.dart.invokeMethod(channel, "createSceneSnapshot", null).await(1000).value).longValue();
        assertTrue(engine.renderer.textures.containsKey(texture));
        DartSide.Reply filled = engine.dart.invokeMethod(channel, "captureSceneSnapshot", null).await(5000);
        assertTrue(filled.done);
        assertNull(filled.error);
        // A second capture fails because the texture is retired after its one fill.
        assertEquals("Scene texture retired",
                engine.dart.invokeMethod(channel, "captureSceneSnapshot", null).await(1000).error.getMessage());
        engine.dart.invokeMethod(channel, "releaseSceneSnapshot", null).await(1000);
        assertFalse(engine.renderer.textures.containsKey(texture));
        // Once released, the texture has left the renderer, and a capture fails with the code
        // scene-pixels.
        assertEquals("scene-pixels",
                engine.dart.invokeMethod(channel, "captureSceneSnapshot", null).await(1000).error.code);
    }

    @Test
    public void keyboardPadsTheFrameByWhatItCoversUntilTheViewIsDetached() {
        FlutterWebView view = (FlutterWebView) engine.platformViews.create("com.zalnezo/zalnezo_webview_gecko", 4, Map.of());
        View frame = view.getView();
        main.get().setContentView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        frame.getLocationOnScreen(at);
        // Overlap of a 300-pixel keyboard with the frame: the frame's bottom on screen minus the
        // window's bottom less 300.
        int covered = at[1] + frame.getHeight()
                - (main.get().getWindowManager().getCurrentWindowMetrics().getBounds().bottom - 300);
        assertTrue(covered > 0);
        // Insets go to the inner web view, yet the padding shows up on the outer frame.
        view.webView.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(covered, frame.getPaddingBottom());
        // Swapping the content view detaches the frame, which clears its padding.
        main.get().setContentView(new View(main.get()));
        assertEquals(0, frame.getPaddingBottom());
    }
}
