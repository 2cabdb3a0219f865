/*
 * Adapts a GeckoResult callback into a Flutter method-channel reply: the kind fixed at
 * construction decides how the accepted value is cast and which reply helper or call receives it.
 */
package com.zalnezo.webview.android.geckoview.webview;

import io.flutter.plugin.common.MethodChannel;

import org.mozilla.geckoview.GeckoResult;

public final class GeckoResultDispatcher implements GeckoResult.Consumer {
    public final int kind;
    public final MethodChannel.Result result;

    public GeckoResultDispatcher(final MethodChannel.Result result, final int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void accept(final Object value) {
        // Each kind expects its own value type: 0 casts to Void, 1 and any unlisted kind cast to
        // Throwable, 2 casts to Boolean; a value of another type throws ClassCastException here.
        switch (this.kind) {
            case 0:
                ZalnezoWebViewManager.replyVoidSuccess(result, (Void) value);
                break;
            case 1:
                ZalnezoWebViewManager.replyError(result, (Throwable) value);
                break;
            case 2:
                result.success((Boolean) value);
                break;
            default:
                WebViewChannelDelegate.replyError(result, (Throwable) value);
                break;
        }
    }
}
