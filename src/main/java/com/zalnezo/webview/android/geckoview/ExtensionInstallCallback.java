package com.zalnezo.webview.android.geckoview;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.WebExtension;

/**
 * Kind 0 sends the extension to applyEnabledState, and every other kind sends it to
 * applyAllowedInPrivateBrowsing. manager, enabled and result are passed through unchanged in
 * both cases.
 */
public final class ExtensionInstallCallback implements GeckoResult.Consumer {
    public final WebExtensionManager manager;
    public final WebExtensionWorkspace.VoidResult result;
    public final Boolean enabled;
    public final int kind;

    public ExtensionInstallCallback(WebExtensionManager manager, Boolean enabled, WebExtensionWorkspace.VoidResult result, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.enabled = enabled;
        this.result = result;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                this.manager.applyEnabledState(this.enabled, this.result, (WebExtension) value);
                return;
            default:
                this.manager.applyAllowedInPrivateBrowsing(this.enabled, this.result, (WebExtension) value);
                return;
        }
    }
}
