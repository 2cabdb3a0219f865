/*
 * Receives a GeckoResult value, casts it to WebExtension and passes it, with the stored session
 * and callback, to the bridge's onExtensionInstalled.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

public final class ExtensionConsumer implements GeckoResult.Consumer {
    public final GeckoJavaScriptBridge bridge;
    public final GeckoSession session;
    public final Runnable callback;

    public ExtensionConsumer(GeckoJavaScriptBridge bridge, GeckoSession session, Runnable callback) {
        this.bridge = bridge;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        // The result this consumer is attached to must yield a WebExtension, since any other type
        // fails this cast with ClassCastException.
        WebExtension extension = (WebExtension)value;
        this.bridge.onExtensionInstalled(this.session, callback, extension);
    }
}
