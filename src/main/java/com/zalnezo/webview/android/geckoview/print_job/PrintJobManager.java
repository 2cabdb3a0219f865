/*
 * Keeps the plug-in for print job support from engine attach until dispose sets the reference to
 * null and drops it.
 */
package com.zalnezo.webview.android.geckoview.print_job;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * Print jobs. The plug-in builds it on engine attach and disposes it on detach.
 */
public class PrintJobManager {
    public ZalnezoWebViewFlutterPlugin plugin;

    public PrintJobManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
