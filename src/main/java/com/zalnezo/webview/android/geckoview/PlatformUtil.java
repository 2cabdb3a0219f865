/*
 * Keeps a reference to the plug-in for the platform helpers until dispose drops it.
 */
package com.zalnezo.webview.android.geckoview;

/**
 * Platform helpers of the plug-in. The plug-in builds it on engine attach and disposes it on detach.
 */
public class PlatformUtil {
    public ZalnezoWebViewFlutterPlugin plugin;

    public PlatformUtil(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        // Clearing the field releases this object's hold on the detached plug-in.
        plugin = null;
    }
}
