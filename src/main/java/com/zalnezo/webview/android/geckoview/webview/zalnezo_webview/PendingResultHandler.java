/*
 * Adapts a stored target and callback to two callback interfaces. As a GeckoResult consumer, it
 * completes a load action with the received value cast to a Throwable. As a navigation failure, it
 * hands the error to the admission's failure dispatch.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import java.util.function.Consumer;

import org.mozilla.geckoview.GeckoResult;

public final class PendingResultHandler implements NavigationAdmission.Failure, GeckoResult.Consumer {
    public final Object target;
    public final Object callback;

    public PendingResultHandler(Object target, Object callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override public void accept(Object result) {
        ZalnezoWebView.completeLoadAction((LoadAction) this.target, (Consumer) this.callback, (Throwable) result);
    }

    @Override public void fail(Throwable throwable) {
        NavigationAdmission.dispatchFailure((NavigationAdmission) this.target, (NavigationAdmission.Request) this.callback, throwable);
    }
}
