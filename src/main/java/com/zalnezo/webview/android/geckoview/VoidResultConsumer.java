package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

/**
 * Reply callback that hands result, name and reply object to one handler chosen by kind. Kinds 0
 * to 5 each have their own handler.
 */
public final class VoidResultConsumer implements Reply {
    public final int kind;
    public final WebExtensionWorkspace.VoidResult result;
    public final String name;

    /**
     * The argument order is result, name, kind; the kind comes last.
     */
    public VoidResultConsumer(WebExtensionWorkspace.VoidResult voidResult, String str, int kind) {
        this.kind = kind;
        this.result = voidResult;
        this.name = str;
    }

    @Override
    public final void reply(Object obj) {
        switch (this.kind) {
            case 0:
                WebExtensionWorkspace.WebExtensionActionUpdatesApi.onChangedReply(this.result, this.name, obj);
                return;
            case 1:
                WebExtensionWorkspace.WebExtensionExecutionUpdatesApi.onChangedReply(this.result, this.name, obj);
                return;
            case 2:
                WebExtensionWorkspace.WebExtensionPopupApi.handleDismissActionPopupReply(this.result, this.name, obj);
                return;
            case 3:
                WebExtensionWorkspace.WebExtensionPopupApi.handlePresentActionPopupReply(this.result, this.name, obj);
                return;
            case 4:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onMoveTabsReply(this.result, this.name, obj);
                return;
            case 5:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onRemoveTabsReply(this.result, this.name, obj);
                return;
            // Kind 6 and every other value, including negatives, go to onWindowOperationReply.
            default:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onWindowOperationReply(this.result, this.name, obj);
                return;
        }
    }
}
