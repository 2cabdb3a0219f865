/*
 * Hands a JSON message to the bridge later: index 0 reports it as a main-frame response, and any
 * other index reports it as an HTTP error.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import org.json.JSONObject;

public final class MessageRunnable implements Runnable {
    public final int index;
    public final GeckoJavaScriptBridge bridge;
    public final JSONObject message;

    public MessageRunnable(GeckoJavaScriptBridge bridge, JSONObject message, int index) {
        this.index = index;
        this.bridge = bridge;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (this.index) {
            case 0: {
                this.bridge.reportMainFrameResponse(this.message);
                // This return is needed because default follows case 0 in source order, so without
                // it a main-frame response would also be reported as an HTTP error.
                return;
            }
            default: {
                this.bridge.reportHttpError(this.message);
            }
        }
    }
}
