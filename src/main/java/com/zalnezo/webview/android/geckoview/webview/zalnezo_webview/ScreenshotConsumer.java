/*
 * Delivers screenshot values by index: 0 passes a value with a NullableResult to
 * ZalnezoWebView.replyScreenshot, 1 reports a Throwable through that NullableResult's error, and
 * any other index forwards a List to a Consumer through ZalnezoWebView.forwardList.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import com.zalnezo.webview.android.geckoview.WebViewScreenshot;

import java.util.List;
import java.util.function.Consumer;

public final class ScreenshotConsumer implements Consumer {
    public final int index;
    public final Object target;

    /**
     * The index fixes both the cast applied to target and the cast applied to each accepted value.
     */
    public ScreenshotConsumer(Object target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (index) {
            default: {
                ZalnezoWebView.forwardList((Consumer)target, (List)value);
                return;
            }
            case 1: {
                ((WebViewScreenshot.NullableResult)target).error((Throwable)value);
                return;
            }
            case 0: {
                ZalnezoWebView.replyScreenshot((WebViewScreenshot.NullableResult)target, value);
            }
        }
    }
}
