/*
 * Keeps a reference to the plug-in that created it. dispose drops that reference, so plugin is
 * null afterwards and any later use must check for that.
 */
package com.zalnezo.webview.android.geckoview.zalnezo_browser;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * The in-app browser. The plug-in builds it on engine attach and disposes it on detach.
 */
public class ZalnezoBrowserManager {
    public ZalnezoWebViewFlutterPlugin plugin;

    public ZalnezoBrowserManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
