/*
 * Forwards a Flutter channel message to one of four host-state dispatch methods on
 * WebExtensionWorkspace.WebExtensionHostStateApi. The kind set at construction chooses snapshot
 * sync, delta apply, tab attach or tab metadata update, and the api, message and reply callback
 * pass through unchanged.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;

public final class HostStateConsumer
implements MessageHandler {
    public final int kind;
    public final WebExtensionWorkspace.WebExtensionHostStateApi api;

    public HostStateConsumer(WebExtensionWorkspace.WebExtensionHostStateApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, Reply channelCallback) {
        switch (this.kind) {
            case 0: {
                WebExtensionWorkspace.WebExtensionHostStateApi.dispatchSyncWorkspaceSnapshot(this.api, message, channelCallback);
                return;
            }
            case 1: {
                WebExtensionWorkspace.WebExtensionHostStateApi.dispatchApplyWorkspaceDelta(this.api, message, channelCallback);
                return;
            }
            case 2: {
                WebExtensionWorkspace.WebExtensionHostStateApi.dispatchAttachTab(this.api, message, channelCallback);
                return;
            }
        }
        // Any kind other than 0, 1 or 2 reaches the tab metadata update.
        WebExtensionWorkspace.WebExtensionHostStateApi.dispatchUpdateTabMeta(this.api, message, channelCallback);
    }
}
