package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;

/**
 * Routes a context-menu message by kind: 0 presents the action menu, 1 the tab menu, and 2 lists
 * items.
 */
public final class ContextMenuConsumer
implements MessageHandler {
    public final int kind;
    public final WebExtensionWorkspace.WebExtensionContextMenuApi api;

    public ContextMenuConsumer(WebExtensionWorkspace.WebExtensionContextMenuApi webExtensionContextMenuApi, int kind) {
        this.kind = kind;
        this.api = webExtensionContextMenuApi;
    }

    @Override
    public final void onMessage(Object object, Reply channelCallback) {
        switch (this.kind) {
            case 0: {
                WebExtensionWorkspace.WebExtensionContextMenuApi.dispatchPresentActionContextMenu(this.api, object, channelCallback);
                return;
            }
            case 1: {
                WebExtensionWorkspace.WebExtensionContextMenuApi.dispatchPresentTabContextMenu(this.api, object, channelCallback);
                return;
            }
            case 2: {
                WebExtensionWorkspace.WebExtensionContextMenuApi.dispatchListContextMenuItems(this.api, object, channelCallback);
                return;
            }
        }
        // Reached for every kind other than 0 to 2, including negatives, so any unknown kind is
        // handled as an item click.
        WebExtensionWorkspace.WebExtensionContextMenuApi.dispatchClickContextMenuItem(this.api, object, channelCallback);
    }
}
