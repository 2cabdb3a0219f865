/*
 * Connects storage results to Flutter method calls and holds the plug-in only between attach and
 * detach.
 */
package com.zalnezo.webview.android.geckoview;

import io.flutter.plugin.common.MethodChannel;

/**
 * Web storage. The plug-in builds it on engine attach and disposes it on detach; a storage
 * operation's GeckoResult answers its method call through onSuccess or onError.
 */
public class MyWebStorage {
    protected static final String LOG_TAG = "MyWebStorage";
    public ZalnezoWebViewFlutterPlugin plugin;

    public MyWebStorage(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public static void onSuccess(MethodChannel.Result result, Void ignored) {
        // Success carries no value, so Dart receives null.
        result.success(null);
    }

    public static void onError(MethodChannel.Result result, Throwable error) {
        // The error code is the LOG_TAG text, the message is the Throwable's own and may be null,
        // and no details are sent.
        result.error(LOG_TAG, error.getMessage(), null);
    }

    public void dispose() {
        // After this the plug-in field is null; nothing here sets it again.
        plugin = null;
    }
}
