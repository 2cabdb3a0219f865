package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.BasicMessageChannel;

import java.util.List;

import org.mozilla.geckoview.GeckoResult;

/**
 * onMessage routes channel messages by kind: 1 to the download-state handler, 2 to the tab-state
 * handler, and every other kind to the screenshot handler. That includes the 3 used by the
 * screenshot setUp. handler must have the matching type or the cast fails.
 */
public final class PigeonHandlerListener implements GeckoResult.OnValueListener, BasicMessageChannel.MessageHandler {
    public final Object handler;
    public final int kind;

    public PigeonHandlerListener(Object handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply reply) {
        switch (this.kind) {
            case 1:
                WebExtensionWorkspace.WebExtensionDownloadStateApi.onSyncDownloadsMessage(
                        (WebExtensionWorkspace.WebExtensionDownloadStateApi) this.handler, message, reply);
                return;
            case 2:
                WebExtensionWorkspace.WebExtensionTabStateApi.onUpdateReaderStateMessage(
                        (WebExtensionWorkspace.WebExtensionTabStateApi) this.handler, message, reply);
                return;
            default:
                WebViewScreenshot.WebViewScreenshotHostApi.handleMessage(
                        (WebViewScreenshot.WebViewScreenshotHostApi) this.handler, message, reply);
                return;
        }
    }

    /**
     * Ignores kind and always casts handler to WebExtensionManager. Only instances built with a
     * manager may be used as a value listener.
     */
    @Override // org.mozilla.geckoview.GeckoResult.OnValueListener
    public GeckoResult onValue(Object value) {
        return ((WebExtensionManager) this.handler).extensionInfos((List) value);
    }
}
