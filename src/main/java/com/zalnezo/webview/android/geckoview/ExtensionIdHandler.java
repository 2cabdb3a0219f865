/*
 * Serves as two GeckoResult callbacks bound to one extension id. onValue passes a List with that
 * id to WebExtensionManager.findInstalledExtension, and accept passes a GeckoSession with that id
 * to WebExtensionManager.openOptionsSession.
 */
package com.zalnezo.webview.android.geckoview;

import java.util.List;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;

public final class ExtensionIdHandler implements GeckoResult.Consumer, GeckoResult.OnValueMapper {
    public final String extensionId;

    public ExtensionIdHandler(String extensionId) {
        this.extensionId = extensionId;
    }

    @Override
    public void accept(Object value) {
        WebExtensionManager.openOptionsSession(this.extensionId, (GeckoSession) value);
    }

    @Override
    public Object onValue(Object value) {
        return WebExtensionManager.findInstalledExtension(this.extensionId, (List) value);
    }
}
