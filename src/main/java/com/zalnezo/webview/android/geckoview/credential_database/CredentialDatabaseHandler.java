/*
 * Keeps the plug-in from engine attach until dispose sets it to null, and turns a failed
 * credential call into an error answer on the call's channel result.
 */
package com.zalnezo.webview.android.geckoview.credential_database;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Saved credentials. The plug-in builds it on engine attach and disposes it on detach.
 */
public class CredentialDatabaseHandler {
    public ZalnezoWebViewFlutterPlugin plugin;

    public CredentialDatabaseHandler(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    /** Answers a credential call with an error (called by app.dispatch.DispatchRunnable). */
    public static void deliverError(CredentialDatabaseHandler handler, MethodChannel.Result result, MethodCall call) {
        // Dart gets the code credential_database_failed, the call's method name appended to the
        // message, and null details; a failed call named x reads "Credential database call failed:
        // x".
        result.error("credential_database_failed", "Credential database call failed: " + call.method, null);
    }

    public void dispose() {
        plugin = null;
    }
}
