/*
 * Forwards a GeckoResult outcome to a WebExtensionWorkspace.Result. Kind 0 treats the value as a
 * List and reports success, and any other kind treats it as a Throwable and reports error.
 */
package com.zalnezo.webview.android.geckoview;

import java.util.List;

import org.mozilla.geckoview.GeckoResult;

public final class ResultListConsumer implements GeckoResult.Consumer {
    public final WebExtensionWorkspace.Result result;
    public final int kind;

    public ResultListConsumer(WebExtensionWorkspace.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void accept(Object value) {
        // kind is final, so each instance stays on one branch for its whole life.
        switch (this.kind) {
            case 0:
                this.result.success((List) value);
                return;
            default:
                this.result.error((Throwable) value);
                return;
        }
    }
}
