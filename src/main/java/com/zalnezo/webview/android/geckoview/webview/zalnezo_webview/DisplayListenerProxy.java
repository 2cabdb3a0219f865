/*
 * Gives two hooks, called before and after a web view is built with the display manager; both
 * bodies are empty, so calls have no effect.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.hardware.display.DisplayManager;

/**
 * Brackets the making of a web view with the display manager. GeckoView registers no display
 * listener of its own while a view is made, so there is nothing to undo around it.
 */
public class DisplayListenerProxy {
    public void onPreWebViewInitialization(DisplayManager displayManager) {
    }

    public void onPostWebViewInitialization(DisplayManager displayManager) {
    }
}
