/*
 * One instance is built per outgoing call, with the Result to complete and the channel name. When
 * the channel replies, the reply object and both stored values go to a static handler on
 * WebExtensionWorkspace, and that handler decides how the Result is completed.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel.Reply;

/**
 * Reply callback that passes result, channel name and reply object to the handler chosen by kind. Kind 0
 * is the permission request, and kinds 1 to 7 are workspace operations.
 */
public final class ResultConsumer implements Reply {
    public final int kind;
    public final WebExtensionWorkspace.Result result;
    public final String channelName;

    /**
     * Arguments come in the order result, channel name, kind, while the fields are assigned kind
     * first.
     */
    public ResultConsumer(WebExtensionWorkspace.Result result, String channelName, int kind) {
        this.kind = kind;
        this.result = result;
        this.channelName = channelName;
    }

    @Override
    public final void reply(Object channelReply) {
        // Kind never changes, so every reply on this instance goes to the same handler.
        switch (this.kind) {
            case 0:
                WebExtensionWorkspace.WebExtensionPermissionApi.handleRequestPermissionReply(this.result, this.channelName, channelReply);
                return;
            case 1:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onExecuteBookmarksReply(this.result, this.channelName, channelReply);
                return;
            case 2:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onExecuteDownloadReply(this.result, this.channelName, channelReply);
                return;
            case 3:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onUpdateTabReply(this.result, this.channelName, channelReply);
                return;
            case 4:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onSetWindowStateReply(this.result, this.channelName, channelReply);
                return;
            case 5:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onCreateTabReply(this.result, this.channelName, channelReply);
                return;
            case 6:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onGetReaderScriptReply(this.result, this.channelName, channelReply);
                return;
            case 7:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onCreateWindowReply(this.result, this.channelName, channelReply);
                return;
            // Any kind above 7 or below 0 is treated as the reader-mode reply.
            default:
                WebExtensionWorkspace.WebExtensionWorkspaceApi.onSetReaderModeReply(this.result, this.channelName, channelReply);
        }
    }
}
