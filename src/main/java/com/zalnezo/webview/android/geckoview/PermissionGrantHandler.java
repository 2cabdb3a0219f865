package com.zalnezo.webview.android.geckoview;

import java.util.List;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;

/**
 * accept and complete read kind separately. In accept, 2 handles an AllowOrDeny, 3 completes
 * result with a List, and any other kind completes it exceptionally. In complete, 0 goes to
 * completeInstallPrompt and any other kind to completeAllowOrDeny.
 */
public final class PermissionGrantHandler implements WebExtensionManager.PermissionResult, GeckoResult.Consumer {
    public final GeckoResult result;
    public final int kind;

    public PermissionGrantHandler(GeckoResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void accept(Object value) {
        switch (this.kind) {
            case 2:
                this.result.completeExceptionally(new IllegalStateException((AllowOrDeny) value == AllowOrDeny.ALLOW
                        ? "Could not activate extension tab" : "Could not activate or close the created extension tab"));
                return;
            case 3:
                this.result.complete((List) value);
                return;
            default:
                this.result.completeExceptionally((Throwable) value);
                return;
        }
    }

    @Override
    public void complete(boolean allowed) {
        switch (this.kind) {
            case 0:
                WebExtensionManager.completeInstallPrompt(this.result, allowed);
                return;
            default:
                WebExtensionManager.completeAllowOrDeny(this.result, allowed);
                return;
        }
    }
}
