/*
 * Ties find-in-page to one web view: of the constructor's four arguments only the view is kept, in
 * a public field that other code can read.
 */
package com.zalnezo.webview.android.geckoview.find_interaction;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.ZalnezoWebView;

/** Find in page for one web view. */
public class FindInteractionController {
    public ZalnezoWebView webView;

    public FindInteractionController(ZalnezoWebView webView, ZalnezoWebViewFlutterPlugin plugin, Object messenger,
            Object settings) {
        this.webView = webView;
    }

    public void prepare() {
    }
}
