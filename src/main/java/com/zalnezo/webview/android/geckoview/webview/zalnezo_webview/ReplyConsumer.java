/*
 * Answers a Flutter MethodChannel result from one value: index 0 passes it through as success, 1
 * treats it as a Throwable for ZalnezoWebView.replyError, and any other index sends it as a
 * Boolean success.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import io.flutter.plugin.common.MethodChannel;

import java.util.function.Consumer;

public final class ReplyConsumer implements Consumer {
    public final int index;
    public final MethodChannel.Result reply;

    /**
     * The index fixes how accept casts each value, so a value of another type throws
     * ClassCastException.
     */
    public ReplyConsumer(MethodChannel.Result reply, int index) {
        this.index = index;
        this.reply = reply;
    }

    @Override
    public final void accept(Object value) {
        switch (index) {
            default: {
                reply.success((Boolean)value);
                return;
            }
            case 1: {
                ZalnezoWebView.replyError(reply, (Throwable)value);
                return;
            }
            case 0: {
                reply.success(value);
            }
        }
    }
}
