/*
 * Takes one web view's GeckoSession navigation events and passes them on. Location changes go to
 * the progress delegate and the automation bridge, back state to canGoBack and the bridge, and
 * load errors to the bridge and Dart's channel. New-window requests are parked in the manager for
 * a later view to take. After dispose, every callback returns at once without effect.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import com.zalnezo.webview.android.geckoview.types.Disposable;
import com.zalnezo.webview.android.geckoview.types.URLRequest;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.OverscrollGeckoSession;
import org.mozilla.geckoview.WebRequestError;

/**
 * Follows the session's location, back state and load errors for the view, and parks the session
 * that a page opens for a new window until Dart makes a web view for it.
 */
public class ZalnezoWebViewNavigationDelegate implements GeckoSession.NavigationDelegate, Disposable {
    public ZalnezoWebView webView;
    /**
     * Last value from onCanGoBack, read by ZalnezoWebView.canGoBack; it is false until Gecko
     * reports.
     */
    public boolean canGoBack;

    public ZalnezoWebViewNavigationDelegate(ZalnezoWebView webView) {
        this.webView = webView;
    }

    /** The request that a URL makes, as Dart reads it. */
    public static Object urlRequestMap(String url) {
        // Always a GET with no headers or body, since the session reports only the URL.
        return new URLRequest(url, "GET", null, null).toMap();
    }

    @Override
    public void onLocationChange(GeckoSession session, String url,
            List<GeckoSession.PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
        if (webView == null) {
            return;
        }
        ZalnezoWebViewProgressDelegate progress = webView.getProgressDelegate();
        // A download keeps the page where it is, so its location is not the page's.
        if (progress != null && !progress.consumeExternalResponseLocation(url)) {
            progress.updateCurrentUrl(url);
        }
        // The automation bridge hears every location, including a download's, which the progress
        // delegate skips.
        webView.getJavaScriptBridge().onAutomationLocationChange(url);
    }

    @Override
    public void onCanGoBack(GeckoSession session, boolean canGoBack) {
        if (webView == null) {
            return;
        }
        this.canGoBack = canGoBack;
        webView.getJavaScriptBridge().onAutomationCanGoBack(canGoBack);
    }

    @Override
    public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
        if (webView != null) {
            ZalnezoWebViewProgressDelegate progress = webView.getProgressDelegate();
            if (progress != null) {
                // The progress delegate is told first, before the bridge and Dart see the error.
                progress.prepareMainFrameLoadError();
            }
            webView.getJavaScriptBridge().onAutomationLoadError(uri, error);
            if (webView.channelDelegate != null) {
                webView.channelDelegate.onReceivedError(uri, error.code, error.getMessage());
            }
        }
        // Returning null leaves Gecko to show its own error page rather than a replacement URI.
        return null;
    }

    /**
     * The new session is parked under the next window id and Dart is asked to make a web view with
     * that windowId; the result completes with the session when that view takes it, or with null
     * when that view is disposed first.
     */
    @Override
    public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
        if (webView == null || webView.plugin == null || webView.plugin.zalnezoWebViewManager == null
                || webView.channelDelegate == null) {
            // Null declines the new window when there is no manager or no Dart channel to ask.
            return null;
        }
        ZalnezoWebViewManager manager = webView.plugin.zalnezoWebViewManager;
        // The popup takes only the opener's private-mode flag; its other settings are defaults.
        // The session is not opened here: attachSession opens it when a view takes it.
        GeckoSession opened = new OverscrollGeckoSession(new GeckoSessionSettings.Builder()
                .usePrivateMode(session.getSettings().getUsePrivateMode()).build());
        // The pre-increment makes ids start at 1: the first popup gets 1 and the second gets 2.
        int windowId = ++manager.windowAutoincrementId;
        GeckoResult<GeckoSession> result = new GeckoResult<>();
        manager.windowWebViewSessions.put(windowId, new ZalnezoWebViewManager.PendingWindowSession(result, opened));
        Map<String, Object> action = new HashMap<>();
        action.put("windowId", windowId);
        action.put("request", urlRequestMap(uri));
        // Dart is asked only after the session is parked, so the view it builds with this windowId
        // finds the session in windowWebViewSessions.
        webView.channelDelegate.onCreateWindow(action);
        // Returned still pending; Gecko waits on it until a view takes the session or the
        // manager's dispose completes it with null.
        return result;
    }

    @Override
    public void dispose() {
        webView = null;
    }
}
