/*
 * Routes a GeckoResult outcome to a Flutter MethodChannel.Result. Kind 0 hands the Void value to
 * MyWebStorage.onSuccess, and any other kind hands it as a Throwable to MyWebStorage.onError.
 * Because kind is final, one instance always takes the same branch.
 */
package com.zalnezo.webview.android.geckoview;

import org.mozilla.geckoview.GeckoResult;

import io.flutter.plugin.common.MethodChannel;

public final class WebStorageResultConsumer implements GeckoResult.Consumer {
    public final MethodChannel.Result resultHandler;
    public final int kind;

    public WebStorageResultConsumer(MethodChannel.Result resultHandler, int kind) {
        this.kind = kind;
        this.resultHandler = resultHandler;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                MyWebStorage.onSuccess(this.resultHandler, (Void) value);
                return;
            default:
                MyWebStorage.onError(this.resultHandler, (Throwable) value);
                return;
        }
    }
}
