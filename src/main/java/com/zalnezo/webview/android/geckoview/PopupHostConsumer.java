/*
 * Forwards a Flutter channel message to one of three popup-host dispatch methods on
 * WebExtensionWorkspace.WebExtensionPopupHostApi. The constructor's kind selects requesting an
 * action popup, attaching a popup or detaching one.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

import io.flutter.plugin.common.BasicMessageChannel.MessageHandler;

public final class PopupHostConsumer implements MessageHandler {
    public final int kind;
    public final WebExtensionWorkspace.WebExtensionPopupHostApi api;

    public PopupHostConsumer(WebExtensionWorkspace.WebExtensionPopupHostApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, Reply channelCallback) {
        switch (this.kind) {
            case 0:
                WebExtensionWorkspace.WebExtensionPopupHostApi.dispatchRequestActionPopup(this.api, message, channelCallback);
                return;
            case 1:
                WebExtensionWorkspace.WebExtensionPopupHostApi.dispatchAttachPopup(this.api, message, channelCallback);
                return;
            // Every kind other than 0 or 1 detaches the popup.
            default:
                WebExtensionWorkspace.WebExtensionPopupHostApi.dispatchDetachPopup(this.api, message, channelCallback);
        }
    }
}
