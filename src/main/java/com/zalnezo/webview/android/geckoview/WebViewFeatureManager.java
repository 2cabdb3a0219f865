/*
 * Keeps a reference to the plug-in from engine attach until dispose sets it to null, so the
 * manager holds the plug-in no longer than that.
 */
package com.zalnezo.webview.android.geckoview;

/**
 * The web view features that the engine supports. The plug-in builds it on engine attach and disposes it on detach.
 */
public class WebViewFeatureManager {
    public ZalnezoWebViewFlutterPlugin plugin;

    public WebViewFeatureManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
