package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import com.zalnezo.webview.android.geckoview.WebViewScreenshot;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.OverscrollGeckoSession;
import org.mozilla.geckoview.PanZoomController;

/**
 * One adapter that implements several callback interfaces. Each method forwards to a static
 * ZalnezoWebView method with the held view. As Readiness and Dispatch it governs when and where
 * NavigationAdmission runs requests.
 */
public final class ZalnezoWebViewCallbacks implements NavigationAdmission.Readiness, NavigationAdmission.Dispatch, GeckoResult.Consumer, OverscrollGeckoSession.OverscrollListener, WebViewScreenshot.WebViewScreenshotHostApi {
    public final ZalnezoWebView view;

    public ZalnezoWebViewCallbacks(ZalnezoWebView view) {
        this.view = view;
    }

    @Override
    public void accept(Object object) {
        // This is the GeckoResult consumer, so value must be an InputResultDetail.
        ZalnezoWebView.onInputResult(this.view, (PanZoomController.InputResultDetail)object);
    }

    @Override
    public void await(Runnable runnable, NavigationAdmission.Failure failure) {
        ZalnezoWebView.awaitReady(this.view, runnable, failure);
    }

    @Override
    public void capture(WebViewScreenshot.ScreenshotRequest screenshotRequest, WebViewScreenshot.NullableResult nullableResult) {
        ZalnezoWebView.captureScreenshot(this.view, screenshotRequest, nullableResult);
    }

    @Override
    public void onOverscroll(float x, float y) {
        ZalnezoWebView.handleOverscroll(this.view, x, y);
    }

    @Override
    public void post(Runnable runnable) {
        ZalnezoWebView.postRunnable(this.view, runnable);
    }
}
