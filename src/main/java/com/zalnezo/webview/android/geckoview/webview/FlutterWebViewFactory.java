/*
 * Builds each web view platform view that Flutter requests and routes Dart's channel for it.
 * create first tries a kept keep-alive view, then a view adopted from the automation tab pool, and
 * otherwise builds a fresh FlutterWebView. Every path goes through bind, which replaces the view's
 * channel delegate and its entry in the manager's nativeWebViews map, so each native web view
 * answers to exactly one current view id. Only new or adopted views get an initial load, and a
 * view with a keepAliveId is stored for reuse afterwards.
 */
package com.zalnezo.webview.android.geckoview.webview;

import android.content.Context;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationTabPool;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.FlutterWebView;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;

/**
 * Makes the com.zalnezo/zalnezo_webview_gecko platform views. A view with a keepAliveId that is
 * kept is reused; one with an automationTabId shows that automation tab, or becomes a user-owned
 * automation tab under that id. Each view serves Dart on the channel named by its view id.
 */
public class FlutterWebViewFactory extends PlatformViewFactory {
    private final ZalnezoWebViewFlutterPlugin plugin;

    public FlutterWebViewFactory(ZalnezoWebViewFlutterPlugin plugin) {
        super(StandardMessageCodec.INSTANCE);
        this.plugin = plugin;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PlatformView create(Context context, int id, Object args) {
        // The creation arguments arrive as a HashMap because the factory decodes them with
        // StandardMessageCodec.
        HashMap<String, Object> params = (HashMap<String, Object>) args;
        // The manager is built after this factory, so it is read here.
        ZalnezoWebViewManager manager = plugin.zalnezoWebViewManager;
        String keepAliveId = (String) params.get("keepAliveId");
        FlutterWebView kept = keepAliveId == null ? null : manager.keepAliveWebViews.get(keepAliveId);
        // A kept view is reused only while its web view still exists; otherwise creation falls
        // through and builds a new view under the same keepAliveId.
        if (kept != null && kept.webView != null) {
            kept.onKeepAliveReused();
            bind(manager, kept, id);
            // A reused view returns without an initial load, keeping the page it already shows.
            return kept;
        }
        String tabId = (String) params.get("automationTabId");
        GeckoAutomationTabPool pool = plugin.geckoAutomationTabPool;
        // The pool is asked only when both a tab id and a pool exist; a null answer means no tab
        // was adopted and a plain view is built below.
        FlutterWebView view = tabId == null || pool == null ? null : pool.adoptPlatformView(tabId,
                (session, extension) -> new FlutterWebView(plugin, context, plugin.messenger, params, session, extension));
        boolean adopted = view != null;
        if (!adopted) {
            view = new FlutterWebView(plugin, context, plugin.messenger, params);
        }
        // Binding comes before the initial load, so the view already has its channel delegate and
        // its nativeWebViews entry when the first load starts.
        bind(manager, view, id);
        view.makeInitialLoad(params);
        // Only a freshly built view is registered as an automation tab under the id; an adopted
        // view came from the pool already.
        if (tabId != null && pool != null && !adopted) {
            view.registerAutomationTab(pool, tabId);
        }
        if (keepAliveId != null) {
            // Storing under the keepAliveId replaces any earlier entry, such as a kept view whose
            // web view was gone.
            manager.keepAliveWebViews.put(keepAliveId, view);
        }
        return view;
    }

    /** The view answers to Dart under this view id from now on. */
    private void bind(ZalnezoWebViewManager manager, FlutterWebView view, int id) {
        // Disposing the old delegate stops it from serving its old channel and clears the
        // screenshot API set up under its old id.
        if (view.webView.channelDelegate != null) {
            view.webView.channelDelegate.dispose();
        }
        // Dropping every other id that maps to this web view keeps one id per view; a kept view
        // moving from id 2 to id 5 loses its entry under 2.
        manager.nativeWebViews.values().removeIf(webView -> webView == view.webView);
        view.webView.channelDelegate = new WebViewChannelDelegate(view.webView, plugin.messenger, id);
        manager.nativeWebViews.put(id, view.webView);
    }
}
