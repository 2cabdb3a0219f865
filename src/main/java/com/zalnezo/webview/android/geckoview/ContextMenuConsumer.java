/*
 * Forwards a Flutter channel message to one of four context-menu dispatch methods on
 * WebExtensionWorkspace.WebExtensionContextMenuApi. The kind fixed at construction picks the
 * method, and each receives the stored api, the message and the reply callback unchanged.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;

public final class ContextMenuConsumer
implements MessageHandler {
    public final int kind;
    public final WebExtensionWorkspace.WebExtensionContextMenuApi api;

    public ContextMenuConsumer(WebExtensionWorkspace.WebExtensionContextMenuApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, Reply channelCallback) {
        switch (this.kind) {
            case 0: {
                WebExtensionWorkspace.WebExtensionContextMenuApi.dispatchPresentActionContextMenu(this.api, message, channelCallback);
                return;
            }
            case 1: {
                WebExtensionWorkspace.WebExtensionContextMenuApi.dispatchPresentTabContextMenu(this.api, message, channelCallback);
                return;
            }
            case 2: {
                WebExtensionWorkspace.WebExtensionContextMenuApi.dispatchListContextMenuItems(this.api, message, channelCallback);
                return;
            }
        }
        // Kinds 0 to 2 return early, so every other kind, negative values included, falls through
        // to the click handler.
        WebExtensionWorkspace.WebExtensionContextMenuApi.dispatchClickContextMenuItem(this.api, message, channelCallback);
    }
}
