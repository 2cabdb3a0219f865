/*
 * Packs a kind code and up to four untyped arguments into one Runnable, so the call can be posted
 * and made later. Kind 0 draws a scene capture, kind 1 attaches a loaded extension to a session,
 * and any other value restores session state on a view.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.graphics.Bitmap;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

public final class DeferredAction implements Runnable {
    public final int kind;

    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    public DeferredAction(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override public final void run() {
        // Each argument is cast to the target's parameter type only when run, so arguments that do
        // not fit the kind throw ClassCastException at run time, not at construction.
        switch (this.kind) {
            case 0:
                WebViewSceneSnapshot.drawCapture((WebViewSceneSnapshot) this.first, (Bitmap) this.second, (Handler) this.third, (MethodChannel.Result) this.fourth);
                break;
            case 1:
                ((GeckoJavaScriptBridge) this.first).attachLoadedExtension((GeckoSession) this.second, (WebExtension) this.third, (Runnable) this.fourth);
                break;
            default:
                ZalnezoWebView.restoreSessionState((ZalnezoWebView) this.first, (GeckoSession) this.second, (GeckoSession.SessionState) this.third, (String) this.fourth);
                break;
        }
    }
}
