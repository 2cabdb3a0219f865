/*
 * Builds the native view behind a Flutter platform view. It parses the creation parameters into
 * web view settings, user scripts and pull-to-refresh settings, wraps a ZalnezoWebView in a
 * PullToRefreshLayout, wires a find controller and keyboard insets, and exposes the layout as the
 * view. Every dispose call goes through the nested Lifecycle, which either hands an adopted view
 * back, suspends the session for keep-alive, or unregisters from the automation pool and tears the
 * views down. A suspended session is held in keepAliveSession until onKeepAliveReused resumes it.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationTabPool;
import com.zalnezo.webview.android.geckoview.find_interaction.FindInteractionController;
import com.zalnezo.webview.android.geckoview.pull_to_refresh.PullToRefreshLayout;
import com.zalnezo.webview.android.geckoview.pull_to_refresh.PullToRefreshSettings;
import com.zalnezo.webview.android.geckoview.types.UserScript;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;
import com.zalnezo.webview.android.geckoview.webview.PlatformWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;

public class FlutterWebView implements PlatformWebView {
    static final String LOG_TAG = "IAWFlutterWebView";

    public ZalnezoWebView webView;
    public String keepAliveId;
    private ZalnezoWebViewFlutterPlugin plugin;

    private GeckoSession keepAliveSession;

    @Nullable public PullToRefreshLayout pullToRefreshLayout;

    // Coordinates automation registration, adoption and disposal of the view.
    public static final class Lifecycle<P, S, B> {
        /**
         * A handle to one pool registration; matches reports whether the same pool, id, session
         * and bridge are already registered, so registering again can be skipped.
         */
        public interface Registration<P, S, B> {
            boolean matches(P pool, String id, S session, B bridge);
            void unregister();
        }

        /**
         * Connects the generic lifecycle to the concrete view: the current session and bridge
         * (either may be null), registration, teardown, keep-alive suspension and the keep-alive
         * id.
         */
        public interface Hooks<P, S, B> {
            S currentSession();
            B currentBridge();
            Registration<P, S, B> registerExternal(P pool, String id, S session, B bridge);
            void disposeView(boolean disposeScene);
            void suspendForKeepAlive();
            String keepAliveId();
        }

        private final Hooks<P, S, B> hooks;
        private Registration<P, S, B> automationRegistration;
        /**
         * When set, dispose runs this and nothing else, handing the view back to whoever adopted
         * it.
         */
        private Runnable releaseAdoptedView;
        /**
         * Set once by disposeInternal. After that, registerAutomationTab does nothing,
         * adoptAsUserOwned unregisters the handed registration at once, and dispose does nothing
         * unless a release callback is set.
         */
        private boolean disposed;

        public Lifecycle(Hooks<P, S, B> hooks) {
            this.hooks = hooks;
        }

        public void registerAutomationTab(P pool, String id) {
            if (disposed) return;

            S session = hooks.currentSession();
            B bridge = hooks.currentBridge();
            // An existing registration is kept only when a session and bridge both exist and it
            // already matches. Otherwise it is unregistered before any new one is made, so at most
            // one registration is held.
            if (automationRegistration != null) {
                if (session != null && bridge != null
                        && automationRegistration.matches(pool, id, session, bridge)) {
                    return;
                }
                automationRegistration.unregister();
                automationRegistration = null;
            }
            // Without both a session and a bridge nothing is registered, and the view stays
            // unregistered until a later call finds both.
            if (session != null && bridge != null) {
                automationRegistration = hooks.registerExternal(pool, id, session, bridge);
            }
        }

        public void adoptAsUserOwned(Registration<P, S, B> registration) {
            if (disposed) {
                registration.unregister();
                return;
            }
            // Adoption drops any pending release callback and takes over the handed registration,
            // so a later teardown unregisters it.
            releaseAdoptedView = null;
            automationRegistration = registration;
        }

        public void disposeAdoptedView() {
            // Clearing the release callback makes this a real teardown. Passing false as
            // disposeScene reaches webView.dispose as its disposeSession flag.
            releaseAdoptedView = null;
            disposeInternal(false);
        }

        public void onAdoptedViewDisposed(Runnable release) {
            releaseAdoptedView = release;
        }

        public void dispose() {
            // An adopted view is only handed back through its release callback, even when it is
            // already disposed.
            if (releaseAdoptedView != null) {
                releaseAdoptedView.run();
                return;
            }
            if (disposed) return;
            // With a keep-alive id the view is only suspended and not marked disposed, so a later
            // dispose can still tear it down.
            if (hooks.keepAliveId() != null) {
                hooks.suspendForKeepAlive();
            } else {
                disposeInternal(true);
            }
        }

        private void disposeInternal(boolean disposeScene) {
            if (disposed) return;
            disposed = true;
            if (automationRegistration != null) {
                automationRegistration.unregister();
                automationRegistration = null;
            }
            hooks.disposeView(disposeScene);
        }
    }

    /**
     * The hooks read webView on each call. After disposeViews nulls it, the session and bridge
     * come back null and keep-alive suspension is skipped.
     */
    private final Lifecycle<GeckoAutomationTabPool, GeckoSession, GeckoJavaScriptBridge> lifecycle =
            new Lifecycle<>(new Lifecycle.Hooks<>() {
                @Override public GeckoSession currentSession() {
                    return webView == null ? null : webView.getBrowserSession();
                }

                @Override public GeckoJavaScriptBridge currentBridge() {
                    return webView == null ? null : webView.getJavaScriptBridge();
                }

                @Override public Lifecycle.Registration<
                        GeckoAutomationTabPool, GeckoSession, GeckoJavaScriptBridge> registerExternal(
                        GeckoAutomationTabPool pool,
                        String id,
                        GeckoSession session,
                        GeckoJavaScriptBridge bridge) {
                    return pool.registerExternal(id, webView, session, bridge);
                }

                @Override public void disposeView(boolean disposeScene) {
                    FlutterWebView.this.disposeViews(disposeScene);
                }

                @Override public void suspendForKeepAlive() {
                    // Suspends at most once: a held keepAliveSession means the session is already
                    // suspended and waiting for onKeepAliveReused.
                    if (webView == null || keepAliveSession != null) return;
                    keepAliveSession = webView.suspendForKeepAlive();
                }

                @Override public String keepAliveId() {
                    return keepAliveId;
                }
            });

    /**
     * Constructs a new [FlutterWebView].
     *
     * @param context      The context to be used for initializing the [ZalnezoWebView].
     */
	public FlutterWebView(
        ZalnezoWebViewFlutterPlugin plugin,
        Context context,
        Object messenger,
        HashMap<String, Object> params
    ) {
        this(plugin, context, messenger, params, null, null);
    }

    public FlutterWebView(
        ZalnezoWebViewFlutterPlugin plugin,
        Context context,
        Object messenger,
        HashMap<String, Object> params,
        GeckoSession session,
        WebExtension extension
    ) {
        // onPreWebViewInitialization runs before the ZalnezoWebView is created and
        // onPostWebViewInitialization after it. Keep that bracketing when moving construction
        // code.
        final var compassStuff = new DisplayListenerProxy();
        final var displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        compassStuff.onPreWebViewInitialization(displayManager);

        this.plugin = plugin;

        // keepAliveId may be absent. In that case dispose tears the view down instead of
        // suspending it.
        keepAliveId = (String) params.get("keepAliveId");

        Map<String, Object> initialSettings = (Map<String, Object>) params.get("initialSettings");

        var contextMenu = (Map<String, Object>) params.get("contextMenu");

        // Linked with the platform view that requested for this platform view to open a new window.
        var windowId = (Integer) params.get("windowId");

        var initialUserScripts = (List<Map<String, Object>>) params.get("initialUserScripts");

        var pullToRefresh = (Map<String, Object>) params.get("pullToRefreshSettings");

        var options = new ZalnezoWebViewSettings();
        options.parse(initialSettings);

        var userScripts = new ArrayList<UserScript>();
        if (initialUserScripts != null) {
            for (var script : initialUserScripts) {
                userScripts.add(UserScript.fromMap(script));
            }
        }

        webView = new ZalnezoWebView(context, plugin, messenger, windowId, options, contextMenu, userScripts);

        compassStuff.onPostWebViewInitialization(displayManager);

        webView.setLayoutParams(
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );

        var pullToRefreshOptions = new PullToRefreshSettings();
        pullToRefreshOptions.parse(pullToRefresh);

        pullToRefreshLayout = new PullToRefreshLayout(context, plugin, messenger, pullToRefreshOptions);
        // The web view becomes the layout's child. getView therefore returns the layout, and
        // disposeViews disposes the layout after the web view.
        pullToRefreshLayout.addView(webView);
        pullToRefreshLayout.prepare();

        var findInteractionController = new FindInteractionController(webView, plugin, messenger, null);
        this.webView.findInteractionController = findInteractionController;
        findInteractionController.prepare();

        webView.prepare(session, extension);
        // Created last, once the layout holds the web view. GeckoImeInsets takes the layout's
        // current bottom padding as its baseline and listens to the web view's attach state.
        keyboardInsets = new GeckoImeInsets(webView, pullToRefreshLayout);
    }

    // Pads the frame so that the input method does not cover the web view.
    private final GeckoImeInsets keyboardInsets;

    /**
     * Completes the pending window's future with the window's own session. makeInitialLoad uses
     * the private variant as the callback passed to attachPendingWindowSession.
     */
    public static void completeWindowSession(ZalnezoWebViewManager.PendingWindowSession windowSession) {
        completeSession(windowSession);
    }

    private static void completeSession(ZalnezoWebViewManager.PendingWindowSession windowSession) {
        windowSession.result.complete(windowSession.session);
    }

    /**
     * After the insets are disposed, any window session still pending under this view's windowId
     * is completed with null. The web view and the layout are then disposed and their references
     * cleared, so later lifecycle hooks see no session.
     */
    private void disposeViews(boolean disposeSession) {
        // Remove listeners and restore padding before the view is considered disposed.
        keyboardInsets.dispose();
        if (webView != null) {
            Integer windowId = webView.windowId;
            if (windowId != null && webView.plugin != null && webView.plugin.zalnezoWebViewManager != null) {
                // Complete any window session still pending for this view.
                var windowSession = webView.plugin.zalnezoWebViewManager.windowWebViewSessions.remove(windowId);
                if (windowSession != null) {
                    windowSession.result.complete(null);
                }
            }
            webView.dispose(disposeSession);
            webView = null;
        }

        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.dispose();
            pullToRefreshLayout = null;
        }

        plugin = null;
    }

    /**
     * These static accessors let other code tear down an instance's views, or read and replace its
     * keep-alive session.
     */
    public static void disposeViewsOf(FlutterWebView self, boolean disposeSession) {
        self.disposeViews(disposeSession);
    }

    public static GeckoSession getKeepAliveSession(FlutterWebView self) {
        return self.keepAliveSession;
    }

    public static void setKeepAliveSession(FlutterWebView self, GeckoSession session) {
        self.keepAliveSession = session;
    }

    @Override
    public void dispose() {
        lifecycle.dispose();
    }

    public void registerAutomationTab(
        @NonNull GeckoAutomationTabPool automationTabPool,
        @NonNull String tabId
    ) {
        lifecycle.registerAutomationTab(automationTabPool, tabId);
    }

    public void adoptAsUserOwned(@NonNull GeckoAutomationTabPool.ExternalRegistration registration) {
        lifecycle.adoptAsUserOwned(registration);
        // An adopted view that has a keep-alive id is put into the manager's keep-alive map under
        // that id.
        if (keepAliveId != null && plugin != null && plugin.zalnezoWebViewManager != null) {
            plugin.zalnezoWebViewManager.keepAliveWebViews.put(keepAliveId, this);
        }
    }

    public void disposeAdoptedView() {
        lifecycle.disposeAdoptedView();
    }

    public void onAdoptedViewDisposed(@NonNull Runnable release) {
        lifecycle.onAdoptedViewDisposed(release);
    }

    @NonNull
    @Override
    public View getView() {
        // Return the wrapper here...
        return pullToRefreshLayout != null ? pullToRefreshLayout : webView;
    }

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewAttached(@NonNull View flutterView) {
    }

    @Override
    @SuppressLint("NewApi")
    public void onFlutterViewDetached() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionLocked() {
    }

    @Override
    @SuppressLint("NewApi")
    public void onInputConnectionUnlocked() {
    }

    @Override
    public void onKeepAliveReused() {
        // Makes the views visible again and resumes a suspended session if there is one.
        if (webView != null && pullToRefreshLayout != null) {
            pullToRefreshLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            // A stored keepAliveSession means dispose suspended the session, so it is resumed and
            // the field cleared. Otherwise the view is only flagged for a session refresh when
            // visible.
            if (keepAliveSession != null) {
                webView.resumeFromKeepAlive();
                keepAliveSession = null;
            } else {
                webView.markNeedsVisibleSessionRefresh();
            }
            webView.requestLayout();
            webView.invalidate();
            pullToRefreshLayout.requestLayout();
            pullToRefreshLayout.invalidate();
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void makeInitialLoad(@NonNull HashMap<String, Object> params) {
        if (webView == null) {
            return;
        }

        // When this view was opened as a new window, the pending session stored under windowId is
        // removed and attached. Its future is completed with that session only through the
        // callback.
        var windowId = (Integer) params.get("windowId");
        if (windowId != null && webView.plugin != null && webView.plugin.zalnezoWebViewManager != null) {
            var windowSession = webView.plugin.zalnezoWebViewManager.windowWebViewSessions.remove(windowId);
            if (windowSession != null) {
                webView.attachPendingWindowSession(
                    windowSession.session,
                    () -> completeSession(windowSession)
                );
            }
        }

        webView.makeInitialLoad(params);
    }

    @Override
    public void setKeepAliveId(String keepAliveId) {
        this.keepAliveId = keepAliveId;
    }
}
