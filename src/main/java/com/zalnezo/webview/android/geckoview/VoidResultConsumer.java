/*
 * Built once per outgoing call with the VoidResult to complete and the channel name. When the
 * channel replies, the reply object and the stored values go to a static handler on
 * WebExtensionWorkspace covering action updates, execution updates, popup dismiss or present,
 * moving or removing tabs, or a window operation.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

/**
 * Reply callback that hands result, channel name and reply object to one handler chosen by kind. Kinds 0
 * to 5 each have their own handler.
 */
public final class VoidResultConsumer implements Reply {
    public final int kind;
    public final WebExtensionWorkspace.VoidResult result;
    public final String channelName;

    /**
     * The argument order is result, channel name, kind; the kind comes last.
     */
    public VoidResultConsumer(WebExtensionWorkspace.VoidResult result, String channelName, int kind) {
        this.kind = kind;
        this.result = result;
        this.channelName = channelName;
    }

    @Override
    public final void reply(Object channelReply) {
        // Each case returns right away, so exactly one handler sees a given reply.
        switch (this.kind) {
            case 0:
                WebExtensionWorkspace.WebExtensionActionUpdatesApi.onChangedReply(this.result, this.channelName, channelReply);
                return;
            case 1:
                WebExtensionWorkspace.WebExtensionExecutionUpdatesApi.onChangedReply(this.result, this.channelName, channelReply);
                return;
            case 2:
                WebExtensionWorkspace.WebExtensionPopupApi.handleDismissActionPopupReply(this.result, this.channelName, channelReply);
                return;
            case 3:
                WebExtensionWorkspace.WebExtensionPopupApi.handlePresentActionPopupReply(this.result, this.channelName, channelReply);
                return;
            case 4:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onMoveTabsReply(this.result, this.channelName, channelReply);
                return;
            case 5:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onRemoveTabsReply(this.result, this.channelName, channelReply);
                return;
            // Kinds outside 0 to 5 all become the window-operation reply, so a wrong kind is
            // routed there without any error.
            default:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onWindowOperationReply(this.result, this.channelName, channelReply);
                return;
        }
    }
}
