/*
 * Forwards a Flutter channel message to one of nine extension-management dispatch methods on
 * WebExtensionWorkspace.WebExtensionManagementApi. The kind given at construction selects status,
 * listing, install, enable, private-browsing permission, uninstall, staged update, applying an
 * update, or the WebView-replacement check. The stored api, the message and the reply callback go
 * to the chosen method unchanged, so one instance serves exactly one channel operation.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;

public final class ManagementConsumer
implements MessageHandler {
    public final int kind;
    public final WebExtensionWorkspace.WebExtensionManagementApi api;

    public ManagementConsumer(WebExtensionWorkspace.WebExtensionManagementApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, Reply channelCallback) {
        // Kinds 0 to 7 each map to one operation and return at once; the kind never changes after
        // construction.
        switch (this.kind) {
            case 0: {
                WebExtensionWorkspace.WebExtensionManagementApi.dispatchGetStatus(this.api, message, channelCallback);
                return;
            }
            case 1: {
                WebExtensionWorkspace.WebExtensionManagementApi.dispatchListExtensions(this.api, message, channelCallback);
                return;
            }
            case 2: {
                WebExtensionWorkspace.WebExtensionManagementApi.dispatchInstallFromFile(this.api, message, channelCallback);
                return;
            }
            case 3: {
                WebExtensionWorkspace.WebExtensionManagementApi.dispatchSetEnabled(this.api, message, channelCallback);
                return;
            }
            case 4: {
                WebExtensionWorkspace.WebExtensionManagementApi.dispatchSetAllowedInPrivateBrowsing(this.api, message, channelCallback);
                return;
            }
            case 5: {
                WebExtensionWorkspace.WebExtensionManagementApi.dispatchUninstall(this.api, message, channelCallback);
                return;
            }
            case 6: {
                WebExtensionWorkspace.WebExtensionManagementApi.dispatchStageUpdateFromFile(this.api, message, channelCallback);
                return;
            }
            case 7: {
                WebExtensionWorkspace.WebExtensionManagementApi.dispatchApplyPendingUpdate(this.api, message, channelCallback);
                return;
            }
        }
        // Every kind outside 0 to 7, including negative values, lands on the WebView-replacement
        // check.
        WebExtensionWorkspace.WebExtensionManagementApi.dispatchRequiresWebViewReplacement(this.api, message, channelCallback);
    }
}
