/*
 * Runs one of four actions chosen by index on an untyped target: 0 completes a pending window
 * session, 1 runs the bridge's viewportBootstrapDelivery, 2 closes a GeckoSession, and any other
 * index refreshes a ZalnezoWebView.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import org.mozilla.geckoview.GeckoSession;

public final class IndexedRunnable implements Runnable {
    public final int index;
    public final Object target;

    /**
     * The runtime type of target must match the index, because run casts it without checking and a
     * mismatch throws ClassCastException.
     */
    public IndexedRunnable(Object target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (index) {
            default: {
                ZalnezoWebView.refreshVisibleSession((ZalnezoWebView)target);
                break;
            }
            case 1: {
                ((GeckoJavaScriptBridge)target).viewportBootstrapDelivery.run();
                break;
            }
            case 2: {
                ZalnezoWebView.closeSession((GeckoSession)target);
                break;
            }
            case 0: {
                FlutterWebView.completeWindowSession((ZalnezoWebViewManager.PendingWindowSession)target);
            }
        }
    }
}
