/*
 * Keeps the plug-in for headless web view support from engine attach until dispose sets the
 * reference to null, releasing the plug-in.
 */
package com.zalnezo.webview.android.geckoview.headless_zalnezo_webview;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * Web views that run without a view on screen. The plug-in builds it on engine attach and disposes it on detach.
 */
public class HeadlessZalnezoWebViewManager {
    public ZalnezoWebViewFlutterPlugin plugin;

    public HeadlessZalnezoWebViewManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
