/*
 * Keeps the plug-in for proxy settings from engine attach until dispose sets the reference to null
 * and drops it.
 */
package com.zalnezo.webview.android.geckoview.proxy;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * Proxy settings. The plug-in builds it on engine attach and disposes it on detach.
 */
public class ProxyManager {
    public ZalnezoWebViewFlutterPlugin plugin;

    public ProxyManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
