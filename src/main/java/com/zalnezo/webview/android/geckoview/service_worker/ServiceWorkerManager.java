/*
 * Keeps the plug-in for service worker control from engine attach until dispose sets the reference
 * to null and drops it.
 */
package com.zalnezo.webview.android.geckoview.service_worker;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * Service worker control. The plug-in builds it on engine attach and disposes it on detach.
 */
public class ServiceWorkerManager {
    public ZalnezoWebViewFlutterPlugin plugin;

    public ServiceWorkerManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
