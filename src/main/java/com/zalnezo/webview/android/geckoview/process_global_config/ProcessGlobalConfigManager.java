/*
 * Keeps the plug-in for the process-wide engine configuration from engine attach until dispose
 * sets the reference to null and drops it.
 */
package com.zalnezo.webview.android.geckoview.process_global_config;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * The process-wide engine configuration. The plug-in builds it on engine attach and disposes it on detach.
 */
public class ProcessGlobalConfigManager {
    public ZalnezoWebViewFlutterPlugin plugin;

    public ProcessGlobalConfigManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
