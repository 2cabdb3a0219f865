package com.zalnezo.webview.android.geckoview;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.WebExtension;

/**
 * Kind 0 sends a WebExtension to succeedEnabledChange, 1 passes the Throwable straight to
 * result.error, and 2 sends a Void to succeedUninstall. Every other kind sends a WebExtension to
 * succeedAllowedChange.
 */
public final class VoidResultDispatcher implements GeckoResult.Consumer {
    public final WebExtensionWorkspace.VoidResult result;
    public final int kind;

    public VoidResultDispatcher(WebExtensionWorkspace.VoidResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                WebExtensionManager.succeedEnabledChange(this.result, (WebExtension) value);
                return;
            case 1:
                this.result.error((Throwable) value);
                return;
            case 2:
                WebExtensionManager.succeedUninstall(this.result, (Void) value);
                return;
            default:
                WebExtensionManager.succeedAllowedChange(this.result, (WebExtension) value);
                return;
        }
    }
}
