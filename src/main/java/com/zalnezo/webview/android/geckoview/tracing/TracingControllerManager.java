/*
 * Keeps the plug-in for tracing control from engine attach until dispose sets the reference to
 * null and drops it.
 */
package com.zalnezo.webview.android.geckoview.tracing;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * Tracing control. The plug-in builds it on engine attach and disposes it on detach.
 */
public class TracingControllerManager {
    public ZalnezoWebViewFlutterPlugin plugin;

    public TracingControllerManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
