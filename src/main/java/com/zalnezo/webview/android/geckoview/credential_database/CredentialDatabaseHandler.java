package com.zalnezo.webview.android.geckoview.credential_database;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * Saved credentials. The plug-in builds it on engine attach and disposes it on detach; the
 * first commit gives it no other member.
 */
public class CredentialDatabaseHandler {
    public ZalnezoWebViewFlutterPlugin plugin;

    public CredentialDatabaseHandler(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
    }

    public void dispose() {
        plugin = null;
    }
}
