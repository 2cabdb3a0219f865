/*
 * Forwards a GeckoResult outcome to a NullableResult. Kind 0 reports the value as a
 * WebExtensionInfo success, and any other kind reports it as a Throwable error. A null value under
 * kind 0 casts cleanly and arrives as a null success.
 */
package com.zalnezo.webview.android.geckoview;

import org.mozilla.geckoview.GeckoResult;

public final class WebExtensionInfoConsumer implements GeckoResult.Consumer {
    public final WebExtensionWorkspace.NullableResult result;
    public final int kind;

    public WebExtensionInfoConsumer(WebExtensionWorkspace.NullableResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                this.result.success((WebExtensionWorkspace.WebExtensionInfo) value);
                return;
            default:
                this.result.error((Throwable) value);
                return;
        }
    }
}
