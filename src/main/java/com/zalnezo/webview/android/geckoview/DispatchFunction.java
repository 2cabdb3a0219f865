package com.zalnezo.webview.android.geckoview;

import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.ZalnezoWebViewNavigationDelegate;

import java.util.function.Function;

/**
 * kind picks the mapping. 0 passes an E4.p_2 to Util.mapValue, 1 maps a GeckoSession to
 * a new map of its actions (as WebExtensionManager does), and any other kind passes a String to
 * urlRequestMap.
 */
public final class DispatchFunction implements Function {
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        switch (this.kind) {
            case 0:
                return Util.mapValue((E4.p_2) value);
            case 1:
                return new java.util.HashMap<>();
            default:
                return ZalnezoWebViewNavigationDelegate.urlRequestMap((String) value);
        }
    }
}
