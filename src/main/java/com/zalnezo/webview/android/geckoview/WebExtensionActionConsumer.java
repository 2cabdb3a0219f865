/*
 * Forwards a Flutter channel message to one of two action dispatch methods on
 * WebExtensionWorkspace.WebExtensionActionApi, badge or presentation, chosen by the constructor's
 * kind.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;

public final class WebExtensionActionConsumer implements MessageHandler {
    public final int kind;
    public final WebExtensionWorkspace.WebExtensionActionApi api;

    public WebExtensionActionConsumer(WebExtensionWorkspace.WebExtensionActionApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, Reply channelCallback) {
        switch (this.kind) {
            case 0:
                WebExtensionWorkspace.WebExtensionActionApi.onGetBadgeMessage(this.api, message, channelCallback);
                return;
            // Any kind other than 0 asks for the presentation.
            default:
                WebExtensionWorkspace.WebExtensionActionApi.onGetPresentationMessage(this.api, message, channelCallback);
                return;
        }
    }
}
