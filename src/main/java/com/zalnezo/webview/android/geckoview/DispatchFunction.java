package com.zalnezo.webview.android.geckoview;

import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.ZalnezoWebViewNavigationDelegate;

import java.util.function.Function;

import org.mozilla.geckoview.GeckoSession;

/**
 * kind picks the mapping. 1 passes a GeckoSession to WebExtensionManager.mapSession, and any other
 * kind passes a String to mapString.
 */
public final class DispatchFunction implements Function {
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 1:
                return WebExtensionManager.mapSession((GeckoSession) obj);
            default:
                return ZalnezoWebViewNavigationDelegate.mapString((String) obj);
        }
    }
}
