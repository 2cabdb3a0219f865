/*
 * Routes a GeckoResult value by index: 0 passes it as a Throwable to a
 * NavigationAdmission.Failure, 1 reports it as an install error to the bridge, and any other index
 * hands a Runnable and the Void value to ZalnezoWebView.runAfterResult.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import org.mozilla.geckoview.GeckoResult;

public final class ResultConsumer implements GeckoResult.Consumer {
    public final int index;
    public final Object target;

    /**
     * The type of target must match the index, because accept casts it without checking.
     */
    public ResultConsumer(Object target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (index) {
            default: {
                ZalnezoWebView.runAfterResult((Runnable)target, (Void)value);
                return;
            }
            case 1: {
                ((GeckoJavaScriptBridge)target).onInstallError((Throwable)value);
                return;
            }
            case 0: {
                ((NavigationAdmission.Failure)target).fail((Throwable)value);
            }
        }
    }
}
