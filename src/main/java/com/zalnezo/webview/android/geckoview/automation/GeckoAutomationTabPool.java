/*
 * Keeps a pool of GeckoView sessions that automation drives by tab id, each rendered either
 * offscreen on a SurfaceTexture-backed display or inside an adopted visible view. Worker threads
 * call the driver methods, which hop onto the main looper through runOnMainSync and then block on
 * futures completed by session delegates and by the web-extension port. Each PooledTab holds its
 * own state: a NavigationWait that turns page-start, page-stop, location and ready events into one
 * navigation future, extension commands queued until the page reports ready, and a pending
 * JavaScript dialog that rejects further actions until handleDialog answers it. Ownership moves
 * between automation-owned and user-owned as host views adopt or register sessions, and the pool
 * closes a session only while no host owns it.
 */
package com.zalnezo.webview.android.geckoview.automation;

import static com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.STATUS_ACTION_REJECTED;
import static com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.STATUS_TAB_NOT_FOUND;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;

import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.ActionException;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.ActionWindows;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.Activation;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.LogicalViewport;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.NavigationError;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.OffscreenTabConfig;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.OpenedTab;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.SafeAreaInsets;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine.TabState;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.FlutterWebView;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.GeckoJavaScriptBridge;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.ZalnezoWebView;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoDisplay;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;

public final class GeckoAutomationTabPool implements GeckoAutomationEngine.TabDriver {

    /**
     * Used when sendExtensionCommand is given a zero or negative timeout.
     */
    private static final long DEFAULT_COMMAND_TIMEOUT_MS = 10_000L;
    /**
     * Upper bound for every wait in awaitNavigation, whether it is a load, a back step, an action
     * probe or a reload.
     */
    private static final long NAVIGATION_TIMEOUT_MS = 15_000L;
    /**
     * An empty delegate swapped onto ports the pool stops using, so late messages on an old port
     * no longer reach any tab.
     */
    private static final WebExtension.PortDelegate RETIRED_PORT_DELEGATE =
            new WebExtension.PortDelegate() {};

    private final Context applicationContext;
    /**
     * Session calls, delegate callbacks and the ActivationHandle delay all run on this main-looper
     * handler.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent because worker threads read entries in hasTab, getTabState and requireTab while
     * the main thread inserts and removes them.
     */
    private final Map<String, PooledTab> tabs = new ConcurrentHashMap<>();
    /**
     * Futures of runOnMainSync calls still waiting for the main thread. disposeAll fails them so
     * blocked workers wake at once instead of waiting out the 15 s limit.
     */
    private final Set<CompletableFuture<?>> pendingOwnerCalls =
            ConcurrentHashMap.newKeySet();
    /**
     * Starts at 1 and is shared by all tabs, so command ids are unique within the pool. The page
     * echoes the id back in automationResult to find the matching future.
     */
    private final AtomicInteger nextCommandId = new AtomicInteger(1);
    /**
     * Cached after the first successful install. Volatile so that worker threads see the value
     * written by the main-thread callback.
     */
    private volatile WebExtension builtInExtension;
    /**
     * Set once by disposeAll. runOnMainSync checks it before running or posting any work.
     */
    private volatile boolean disposed;

    public GeckoAutomationTabPool(Context context) {
        // Keeps the application context rather than the one passed in, so the pool does not retain
        // an activity.
        applicationContext = context.getApplicationContext();
    }

    @Override
    public boolean hasTab(String tabId) {
        // Null or empty ids never name a tab. Without this check, ConcurrentHashMap.get would
        // throw on null.
        if (tabId == null || tabId.isEmpty()) {
            return false;
        }
        PooledTab tab = tabs.get(tabId);
        // An entry already marked disposed counts as absent.
        return tab != null && !tab.disposed;
    }

    @Override
    public void requireWorkerThread() {
        // Waits on navigation, command and capture futures rely on main-thread callbacks to
        // complete them. Blocking the main thread on them would stop those callbacks from ever
        // running.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("MAIN_THREAD_BLOCKED");
        }
    }

    @Override
    public TabState getTabState(String tabId) {
        PooledTab tab = tabs.get(tabId);
        // Returns null rather than throwing for unknown or disposed tabs. snapshotState is
        // synchronized with the history updates.
        return tab == null || tab.disposed ? null : tab.snapshotState();
    }

    @Override
    public String ensureTab(OffscreenTabConfig config) throws Exception {
        // A null or all-whitespace id gets a random UUID. An empty id counts as whitespace too,
        // because allMatch on no code points is true.
        String tabId = config.tabId == null || config.tabId.codePoints().allMatch(Character::isWhitespace)
                ? UUID.randomUUID().toString() : config.tabId;
        // This early check avoids fetching the runtime and extension for an id that is already
        // taken. It is repeated on the main thread because another call may insert the same id in
        // between.
        if (tabs.containsKey(tabId)) {
            throw new ActionException(STATUS_ACTION_REJECTED, "Automation tab already exists: " + tabId);
        }
        // The runtime and the extension are fetched on the worker, because ensureBuiltInExtension
        // blocks until the install result arrives.
        GeckoRuntime runtime = ZalnezoWebViewManager.getOrCreateRuntime(applicationContext);
        WebExtension extension = ensureBuiltInExtension(runtime);
        PooledTab tab = runOnMainSync(() -> {
            if (tabs.containsKey(tabId)) {
                throw new ActionException(STATUS_ACTION_REJECTED, "Automation tab already exists: " + tabId);
            }
            // The density comes from the device display metrics, so the physical size of the
            // offscreen surface follows the screen's density.
            LogicalViewport viewport = config.viewport.resolveDensity(
                    applicationContext.getResources().getDisplayMetrics().density);
            // createOffscreenTab already puts the tab into the map, so the failure path below must
            // take it out again.
            PooledTab candidate = createOffscreenTab(tabId, config, viewport, extension);
            try {
                candidate.session.open(runtime);
                candidate.session.setActive(true);
                ensureOffscreenDisplay(candidate);
                return candidate;
            } catch (RuntimeException error) {
                // The two-argument remove deletes only this candidate and leaves any other tab
                // stored under the same id.
                tabs.remove(tabId, candidate);
                disposeTabOnMain(candidate);
                throw error;
            }
        });
        // A blank or missing initial URL falls back to about:blank. A trimmed non-blank URL is
        // used as given.
        String initialUrl = config.initialUrl == null || config.initialUrl.trim().isEmpty()
                ? "about:blank" : config.initialUrl.trim();
        try {
            if ("about:blank".equals(initialUrl)) {
                // about:blank is loaded without arming NavigationWait, so ensureTab returns
                // without waiting for its page events.
                runOnMainSync(() -> {
                    tab.session.load(new GeckoSession.Loader().uri(initialUrl));
                    return null;
                });
            } else {
                // Any other initial URL goes through navigate, which waits for the load and for
                // the page's ready message.
                navigate(tabId, initialUrl);
            }
        } catch (ActionException error) {
            // A JavaScript dialog must be resolved by the caller; keep the tab observable.
            if (error.status != STATUS_ACTION_REJECTED || tab.pendingDialog == null) {
                // Failures other than a blocking dialog, including a rejection when no dialog is
                // pending, close the half-created tab before rethrowing.
                closeTab(tabId);
                throw error;
            }
        } catch (Exception error) {
            // Timeouts and other non-action errors also close the tab, so a failed ensureTab
            // leaves nothing in the pool.
            closeTab(tabId);
            throw error;
        }
        return tabId;
    }

    @Override
    public void closeTab(String tabId) throws Exception {
        runOnMainSync(() -> {
            // requireTab throws tab-not-found for unknown or disposed ids, so a second close of
            // the same id fails.
            PooledTab tab = requireTab(tabId);
            // Removes only the looked-up instance, so a replacement registered under the same id
            // stays in place.
            tabs.remove(tabId, tab);
            disposeTabOnMain(tab);
            return null;
        });
    }

    @Override
    public long navigate(String tabId, String url) throws Exception {
        PooledTab tab = requireTab(tabId);
        // The wait is armed and the load issued in the same main-thread turn, so the page events
        // caused by load always find a pending future.
        CompletableFuture<Void> navigation = runOnMainSync(() -> {
            tab.requireNoPendingDialog();
            CompletableFuture<Void> load = tab.navigation.beginLoad(url);
            tab.session.load(new GeckoSession.Loader().uri(url));
            return load;
        });
        awaitNavigation(tab, navigation);
        // The returned generation rises with each new or restored document the page reports as
        // ready, so callers can tell documents apart.
        return tab.documentGeneration.get();
    }

    @Override
    public long goBack(String tabId) throws Exception {
        PooledTab tab = requireTab(tabId);
        CompletableFuture<Void> navigation = runOnMainSync(() -> {
            tab.requireNoPendingDialog();
            // With no back history, nothing navigates and the current generation is returned
            // unchanged.
            if (!tab.canGoBack) {
                return null;
            }
            // begin(true) sets historyBack. That lets a location change or a restored document
            // complete the wait, even when no full page load happens.
            CompletableFuture<Void> back = tab.navigation.begin(true);
            tab.session.goBack();
            return back;
        });
        if (navigation != null) {
            awaitNavigation(tab, navigation);
        }
        return tab.documentGeneration.get();
    }

    @Override
    public void awaitActionNavigation(TabState before) throws Exception {
        PooledTab tab = requireTab(before.tabId);
        CompletableFuture<Void> navigation = runOnMainSync(() -> {
            tab.requireNoPendingDialog();
            // If the action already produced a settled navigation, there is nothing to wait for.
            // For example, a generation of 4 against 3 before, with nothing loading, returns at
            // once.
            if (!tab.navigation.inProgress() && (tab.documentGeneration.get() != before.documentGeneration
                    || !Objects.equals(tab.currentUrl, before.currentUrl))) {
                return null;
            }
            // beginAction records as started whether a load is already under way. If none is, the
            // probe below completes the wait after 200 ms unless a page start arrives first.
            CompletableFuture<Void> action = tab.navigation.beginAction();
            // Give Gecko a moment to start a load; the probe completes the wait if none started.
            mainHandler.postDelayed(() -> tab.navigation.finishProbe(action), 200L);
            return action;
        });
        if (navigation != null) {
            awaitNavigation(tab, navigation);
        }
    }

    @Override
    public GeckoAutomationEngine.CommandOutcome sendExtensionCommand(String tabId, String command,
            String payloadJson, long timeoutMs) throws Exception {
        PooledTab tab = requireTab(tabId);
        String commandId = String.valueOf(nextCommandId.getAndIncrement());
        CompletableFuture<GeckoAutomationEngine.CommandOutcome> future = new CompletableFuture<>();
        JSONObject envelope = new JSONObject();
        envelope.put("type", "automationCommand");
        envelope.put("id", commandId);
        envelope.put("command", command);
        // A null or empty payload is sent as an empty JSON object.
        envelope.put("payloadJson", payloadJson == null || payloadJson.isEmpty()
                ? "{}" : payloadJson);
        runOnMainSync(() -> {
            tab.requireNoPendingDialog();
            // The envelope is posted at once if the port is ready. Otherwise it is queued until
            // the next ready message flushes it.
            tab.enqueueCommand(commandId, envelope, future);
            return null;
        });
        try {
            // A non-positive timeout uses the 10 s default. A TimeoutException propagates
            // unchanged.
            return future.get(timeoutMs <= 0L ? DEFAULT_COMMAND_TIMEOUT_MS : timeoutMs,
                    TimeUnit.MILLISECONDS);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // An ActionException from the future, such as the blocked-dialog exception set by
            // onPrompt, is rethrown unwrapped so callers see its status.
            if (cause instanceof ActionException) {
                throw (ActionException) cause;
            }
            throw error;
        } finally {
            // Posted on success, failure and timeout alike. After a timeout it drops the pending
            // future and any queued envelope, so a late reply finds nothing to complete.
            mainHandler.post(() -> tab.cancelCommand(commandId));
        }
    }

    @Override
    public void handleDialog(String tabId, boolean accept, String promptText) throws Exception {
        PooledTab tab = requireTab(tabId);
        runOnMainSync(() -> {
            // An open dialog is answered now. Otherwise the decision is queued and answers the
            // next dialog. For example, handleDialog(true) before a confirm appears makes that
            // confirm resolve positive with no blocking.
            if (tab.pendingDialog != null) {
                PendingDialog dialog = tab.pendingDialog;
                tab.pendingDialog = null;
                dialog.resolve(accept, promptText);
            } else {
                tab.queuedDecisions.add(new DialogDecision(accept, promptText));
            }
            return null;
        });
    }

    @Override
    public void requireNoPendingDialog(String tabId) {
        // Reads the volatile pendingDialog on the caller's thread and throws that dialog's blocked
        // exception if one is set.
        requireTab(tabId).requireNoPendingDialog();
    }

    @Override
    public Activation beginActivation(String tabId) throws Exception {
        PooledTab tab = requireTab(tabId);
        PopupCapture capture = runOnMainSync(() -> {
            // Only one activation per tab at a time. The capture stays set until the handle's
            // close clears it.
            if (tab.popupCapture != null) {
                throw new ActionException(STATUS_ACTION_REJECTED, "Another DOM activation is in progress");
            }
            tab.popupCapture = new PopupCapture();
            return tab.popupCapture;
        });
        // Until this handle's close runs, further beginActivation calls on the tab are rejected.
        return new ActivationHandle(this, capture, tab);
    }

    @Override
    public void setAttachMode(String tabId, String attachMode) throws Exception {
        PooledTab tab = requireTab(tabId);
        runOnMainSync(() -> {
            // Re-checks disposal on the main thread, where disposal happens, since the tab may
            // have been closed after requireTab.
            if (tab.disposed) {
                throw new ActionException(STATUS_TAB_NOT_FOUND, "Automation tab not found: " + tabId);
            }
            if ("UserOwned".equals(attachMode)) {
                // Tabs already user-owned or awaiting a host are left unchanged by a repeated
                // UserOwned request.
                if (!tab.isOwnedByAutomation()) {
                    return null;
                }
                // Dismisses any pending dialog and drops queued decisions, since automation will
                // no longer answer for this tab.
                tab.clearDialogsOnUserHandoff();
                FlutterWebView adopted = tab.adoptedHost;
                if (adopted != null) {
                    // Clear the adopted host first so its dispose callback does not move the
                    // tab offscreen.
                    tab.adoptedHost = null;
                    tab.ownership = PooledTab.Ownership.USER_OWNED;
                    tab.attachMode = "UserOwned";
                    // The adopted view's bridge becomes the external bridge. Later disposal only
                    // detaches it from this tab and leaves the session open.
                    tab.externalBridge = adopted.webView == null
                            ? null : adopted.webView.getJavaScriptBridge();
                    // The registration lets the now user-owned view remove the tab from the pool
                    // when it unregisters.
                    adopted.adoptAsUserOwned(createExternalRegistration(tab));
                } else {
                    // With no host yet, the tab waits for adoptPlatformView to supply one. Until
                    // then poolOwnsSessionLifetime still returns true, so the pool would close the
                    // session on disposal.
                    tab.ownership = PooledTab.Ownership.USER_OWNED_AWAITING_HOST;
                    tab.attachMode = "UserOwned";
                }
                return null;
            }

            // Offscreen and AttachedVisible changes are allowed only while automation owns the
            // tab.
            if (!tab.isOwnedByAutomation()) {
                throw new ActionException(STATUS_ACTION_REJECTED,
                        "Cannot change attach mode to " + attachMode + " for user-owned tab: "
                                + tabId);
            }
            if ("Offscreen".equals(attachMode)) {
                // moveOffscreen releases any adopted host first, then recreates the offscreen
                // display and keeps the session active.
                moveOffscreen(tab);
            } else if ("AttachedVisible".equals(attachMode)) {
                // Only the mode string and the active flag change here. A visible view is attached
                // through adoptPlatformView.
                tab.attachMode = "AttachedVisible";
                tab.session.setActive(true);
            } else {
                throw new IllegalArgumentException("Unsupported attach mode: " + attachMode);
            }
            return null;
        });
    }

    @Override
    public byte[] captureScreenshot(String tabId, int maxWidth, int quality) throws Exception {
        // JPEG output. Width and quality are passed through to the engine's screenshot encoder
        // helper.
        return captureImage(tabId, maxWidth, quality, Bitmap.CompressFormat.JPEG);
    }

    @Override
    public byte[] capturePng(String tabId, int maxWidth, int quality) throws Exception {
        // PNG output through the same capture path, using the engine's PNG helper instead.
        return captureImage(tabId, maxWidth, quality, Bitmap.CompressFormat.PNG);
    }

    @Override
    public GeckoAutomationEngine.NavigationError navigationError(String tabId) {
        // Returns the last recorded navigation error, or null once a later navigation has fully
        // succeeded.
        return requireTab(tabId).navigation.error();
    }

    @Override
    public GeckoAutomationEngine.CommandOutcome coldReloadWithScript(String tabId, String initialization,
            String finalization, long timeoutMs) throws Exception {
        PooledTab tab = requireTab(tabId);
        JSONObject install = new JSONObject();
        // The id is built from the initialization text and the timeout, so the same pair always
        // yields the same id. Wait and unregister refer to the script by this id.
        install.put("id", "cold-reload-" + initialization + "-" + timeoutMs);
        // Only the finalization text is sent as the script source.
        install.put("source", finalization);
        GeckoAutomationEngine.CommandOutcome installed = sendExtensionCommand(tabId,
                "registerColdReloadScript", install.toString(), 5_000L);
        // A failed registration stops before any reload happens.
        if (!installed.success) {
            throw new IllegalStateException(installed.error);
        }
        JSONObject identity = new JSONObject();
        identity.put("id", install.getString("id"));
        Exception cause = null;
        try {
            // The reload uses an action wait, so it completes either on a new document's ready
            // message or on a restored document.
            long before = tab.documentGeneration.get();
            awaitNavigation(tab, runOnMainSync(() -> {
                CompletableFuture<Void> reload = tab.navigation.beginAction();
                tab.session.reload();
                return reload;
            }));
            // An unchanged generation means no ready message arrived from a new document, so the
            // registered script has not run in a fresh document.
            if (tab.documentGeneration.get() == before) {
                throw new IllegalStateException("Cold reload did not connect a new document");
            }
            GeckoAutomationEngine.CommandOutcome awaited = sendExtensionCommand(tabId,
                    "waitColdReloadScript", identity.toString(), 5_000L);
            return awaited;
        } catch (Exception error) {
            cause = error;
            throw error;
        } finally {
            // Unregistering is attempted only when no navigation error is recorded. Otherwise the
            // registration is left in place.
            if (tab.navigation.error() == null) {
                try {
                    GeckoAutomationEngine.CommandOutcome removed = sendExtensionCommand(tabId,
                            "unregisterColdReloadScript", identity.toString(), 3_000L);
                    if (!removed.success) {
                        throw new IllegalStateException(removed.error);
                    }
                } catch (Exception cleanupError) {
                    // A cleanup failure is thrown only when the main path succeeded. Otherwise it
                    // is attached as suppressed to the original error, which keeps propagating.
                    if (cause == null) {
                        throw cleanupError;
                    }
                    cause.addSuppressed(cleanupError);
                }
            }
        }
    }

    public ExternalRegistration registerExternal(
            String tabId, ZalnezoWebView webView, GeckoSession session,
            GeckoJavaScriptBridge bridge) {
        // Registering the same live user-owned session with the same bridge again only issues a
        // new registration for the existing entry.
        PooledTab existing = tabs.get(tabId);
        if (existing != null && !existing.disposed && !existing.isOwnedByAutomation()
                && existing.session == session && existing.externalBridge == bridge) {
            return createExternalRegistration(existing);
        }
        // Externally registered tabs get a fixed 390 by 844 logical viewport at the view's density
        // with zero insets. Popups opened from them inherit it.
        LogicalViewport viewport = new LogicalViewport(390, 844,
                webView.getResources().getDisplayMetrics().density, false,
                new SafeAreaInsets(0, 0, 0, 0));
        OffscreenTabConfig config = new OffscreenTabConfig(null, webView.getUrl(), viewport,
                session.getSettings().getUsePrivateMode(), null);
        PooledTab replacement = new PooledTab(tabId, session, config, viewport, webView, bridge);
        // Seeded from the view, so goBack sees the current value before any onCanGoBack callback.
        replacement.canGoBack = webView.canGoBack();
        PooledTab previous = tabs.put(tabId, replacement);
        if (previous != null) {
            // The displaced entry is disposed. If it was user-owned, that only detaches its
            // bridge; if pool-owned, its session is closed.
            disposeTabOnMain(previous);
        }
        // From here the bridge forwards page events and port messages to the new tab state.
        bridge.setAutomationDelegate(replacement);
        return createExternalRegistration(replacement);
    }

    public FlutterWebView adoptPlatformView(String tabId, BiFunction<GeckoSession,
            WebExtension, FlutterWebView> factory) {
        PooledTab tab = tabs.get(tabId);
        // Returns null for unknown or disposed tabs and for tabs a host already owns.
        if (tab == null || tab.disposed || !tab.canBeAdoptedByPlatformHost()) {
            return null;
        }
        boolean hostForUserOwned =
                tab.ownership == PooledTab.Ownership.USER_OWNED_AWAITING_HOST;
        // A previous automation host is released before a new view takes the session. A tab
        // awaiting a user host has none.
        if (!hostForUserOwned) {
            releaseAdoptedHost(tab);
        }
        // The offscreen display is dropped because the new view will show the session instead.
        releaseOffscreenDisplay(tab);
        FlutterWebView adopted;
        try {
            adopted = factory.apply(tab.session, builtInExtension);
        } catch (RuntimeException error) {
            // If the factory throws, the offscreen display is restored so captures keep working,
            // then the error is rethrown.
            ensureOffscreenDisplay(tab);
            throw error;
        }
        GeckoJavaScriptBridge bridge = adopted.webView.getJavaScriptBridge();
        bridge.setAutomationDelegate(tab);
        // An already connected port is handed to the new bridge, so commands keep flowing without
        // a reconnect.
        if (tab.port != null) {
            bridge.onConnect(tab.port);
        }
        tab.session.setActive(true);
        tab.attachedVisibleView = adopted.webView;
        // For a tab awaiting a user host, the view becomes user-owned and no adoptedHost is kept,
        // so disposing the view never moves the tab offscreen.
        if (hostForUserOwned) {
            tab.ownership = PooledTab.Ownership.USER_OWNED;
            tab.attachMode = "UserOwned";
            tab.adoptedHost = null;
            tab.externalBridge = bridge;
            adopted.adoptAsUserOwned(createExternalRegistration(tab));
        } else {
            tab.adoptedHost = adopted;
            tab.attachMode = "AttachedVisible";
            // When the view is disposed while it is still the current host of an automation-owned
            // tab in the pool, the tab falls back to offscreen rendering.
            adopted.onAdoptedViewDisposed(() -> {
                if (tabs.get(tabId) == tab && tab.adoptedHost == adopted && tab.isOwnedByAutomation()) {
                    moveOffscreen(tab);
                }
            });
        }
        return adopted;
    }

    @Override
    public void disposeAll() {
        // Set first, so any runOnMainSync that starts after this point throws instead of posting.
        disposed = true;
        for (CompletableFuture<?> pending : pendingOwnerCalls) {
            // Wakes workers blocked in runOnMainSync. Their own finally blocks also remove these
            // futures.
            pending.completeExceptionally(new IllegalStateException("Automation engine disposed"));
        }
        pendingOwnerCalls.clear();
        // Copy then clear, so lookups report the tabs missing before teardown runs.
        final List<PooledTab> owned = new ArrayList<>(tabs.values());
        tabs.clear();
        if (owned.isEmpty()) {
            return;
        }
        Runnable disposal = () -> disposeTabsOnMain(owned);
        // Teardown touches sessions, so it runs on the main thread, inline when already there and
        // posted otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            disposal.run();
        } else {
            mainHandler.post(disposal);
        }
    }

    PooledTab requireTab(String tabId) {
        PooledTab tab = tabs.get(tabId);
        // Can run on any thread. Main-thread steps that depend on the tab being alive re-check
        // disposed themselves.
        if (tab == null || tab.disposed) {
            throw new ActionException(STATUS_TAB_NOT_FOUND, "Automation tab not found: " + tabId);
        }
        return tab;
    }

    WebExtension ensureBuiltInExtension(GeckoRuntime runtime) throws Exception {
        WebExtension existing = builtInExtension;
        // Once installed, the cached extension is returned without touching the main thread.
        if (existing != null) {
            return existing;
        }
        CompletableFuture<WebExtension> extension = new CompletableFuture<>();
        runOnMainSync(() -> {
            GeckoResult<WebExtension> result = GeckoJavaScriptBridge.ensureBuiltInExtension(runtime);
            result.accept(value -> {
                builtInExtension = value;
                extension.complete(value);
            }, extension::completeExceptionally);
            return null;
        });
        // Blocks the worker up to 10 s for the install callback. A failed install surfaces as
        // ExecutionException.
        return extension.get(10_000L, TimeUnit.MILLISECONDS);
    }

    private PooledTab createOffscreenTab(
            String tabId, OffscreenTabConfig config, LogicalViewport viewport,
            WebExtension extension) {
        // Pooled sessions always enable tracking protection and JavaScript. Private mode follows
        // the config's incognito flag.
        GeckoSessionSettings.Builder settings = new GeckoSessionSettings.Builder()
                .usePrivateMode(config.incognito)
                .useTrackingProtection(true)
                .allowJavascript(true);
        // A user context becomes the session's context id, so it shares storage only with sessions
        // using the same id.
        if (config.userContext != null) {
            settings.contextId(config.userContext);
        }
        PooledTab tab = new PooledTab(tabId, new GeckoSession(settings.build()),
                config, viewport, null, null);
        // Delegates are set before the session is opened, so the first page events are observed.
        installDelegates(tab);
        // Routes the built-in extension's port messages for this session to the tab.
        GeckoJavaScriptBridge.setSessionMessageDelegate(tab.session, extension, tab);
        // Stored in the map before the session opens. Callers that open it must remove the entry
        // if opening fails.
        tabs.put(tabId, tab);
        return tab;
    }

    private void installDelegates(PooledTab tab) {
        tab.session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override
            public void onPageStart(GeckoSession session, String url) {
                tab.onAutomationPageStart(url);
                // A tab with neither a display nor a visible view gets an offscreen display on its
                // first page start. Popup sessions created in onNewSession get their display this
                // way.
                if (tab.session.isOpen() && tab.offscreenDisplay == null && !tab.disposed) {
                    ensureOffscreenDisplay(tab);
                    tab.session.setActive(true);
                }
            }

            @Override
            public void onPageStop(GeckoSession session, boolean success) {
                tab.onAutomationPageStop(success);
            }

            @Override
            public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState state) {
                tab.onAutomationSessionState(state);
            }
        });
        tab.session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onTitleChange(GeckoSession session, String title) {
                // Null or empty titles are ignored, so the last non-empty title is kept.
                if (title != null && !title.isEmpty()) {
                    tab.currentTitle = title;
                }
            }
        });
        // Popups from this tab become new pooled offscreen tabs sharing its viewport, private mode
        // and user context. Until the built-in extension exists, the factory returns null and the
        // popup is refused.
        tab.session.setNavigationDelegate(navigationDelegate(tab, requestedUrl -> {
            WebExtension extension = builtInExtension;
            if (extension == null) {
                return null;
            }
            PooledTab popup = createOffscreenTab(UUID.randomUUID().toString(),
                    tab.popupConfig(requestedUrl), tab.viewport, extension);
            return popup;
        }));
        tab.session.setHistoryDelegate(new GeckoSession.HistoryDelegate() {
            @Override
            public void onHistoryStateChange(GeckoSession session, GeckoSession.HistoryDelegate.HistoryList state) {
                // Items without a URI are skipped. If none remain, the recorded history is left as
                // it was.
                ArrayList<String> urls = new ArrayList<>(state.size());
                for (GeckoSession.HistoryDelegate.HistoryItem item : state) {
                    if (item.getUri() != null && !item.getUri().isEmpty()) {
                        urls.add(item.getUri());
                    }
                }
                if (!urls.isEmpty()) {
                    tab.replaceHistory(urls);
                }
            }
        });
        tab.session.setPromptDelegate(new GeckoSession.PromptDelegate() {
            @Override
            public GeckoResult<PromptResponse> onAlertPrompt(
                    GeckoSession session,
                    GeckoSession.PromptDelegate.AlertPrompt prompt) {
                // Alert, confirm and text prompts become pending dialogs. The returned result
                // stays open until handleDialog or a queued decision resolves it.
                return tab.onPrompt(new PendingDialog(prompt, null, null));
            }

            @Override
            public GeckoResult<PromptResponse> onButtonPrompt(
                    GeckoSession session,
                    GeckoSession.PromptDelegate.ButtonPrompt prompt) {
                return tab.onPrompt(new PendingDialog(null, prompt, null));
            }

            @Override
            public GeckoResult<PromptResponse> onPopupPrompt(
                    GeckoSession session,
                    GeckoSession.PromptDelegate.PopupPrompt prompt) {
                // Popups are allowed only while a DOM activation is capturing them.
                PopupCapture capture = tab.popupCapture;
                if (capture == null) {
                    // Outside an activation, every popup is denied.
                    return GeckoResult.fromValue(prompt.confirm(AllowOrDeny.DENY));
                }
                if (prompt.targetUri != null) {
                    // Each allowed popup is remembered by target URI until onNewSession pairs it
                    // with a session or the activation result reports it.
                    capture.prompted(prompt.targetUri);
                }
                return GeckoResult.fromValue(prompt.confirm(AllowOrDeny.ALLOW));
            }

            @Override
            public GeckoResult<PromptResponse> onTextPrompt(
                    GeckoSession session,
                    GeckoSession.PromptDelegate.TextPrompt prompt) {
                return tab.onPrompt(new PendingDialog(null, null, prompt));
            }
        });
    }

    /**
     * Builds the navigation delegate. It forwards back-state, load errors and location changes to
     * the tab and opens popups through the supplied factory.
     */
    public static GeckoSession.NavigationDelegate navigationDelegate(
            PooledTab tab, Function<String, PooledTab> popupFactory) {
        return new GeckoSession.NavigationDelegate() {
            @Override
            public void onCanGoBack(GeckoSession session, boolean canGoBack) {
                tab.onAutomationCanGoBack(canGoBack);
            }

            @Override
            public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
                tab.onAutomationLoadError(uri, error);
                // The error is recorded on the tab's NavigationWait, which fails any pending wait.
                // The null result is handed back to Gecko.
                return null;
            }

            @Override
            public void onLocationChange(
                    GeckoSession session,
                    String url,
                    List<GeckoSession.PermissionDelegate.ContentPermission> permissions,
                    Boolean hasUserGesture) {
                tab.onAutomationLocationChange(url);
            }

            @Override
            public GeckoResult<GeckoSession> onNewSession(GeckoSession source, String url) {
                // Disposed tabs, or a null result from the factory, refuse the popup. An active
                // capture then records the URL as rejected.
                PooledTab popup = tab.disposed ? null : popupFactory.apply(url);
                if (popup == null) {
                    PopupCapture capture = tab.popupCapture;
                    if (capture != null) {
                        capture.rejected(url);
                    }
                    return null;
                }
                PopupCapture capture = tab.popupCapture;
                if (capture != null) {
                    // The opened tab is stored as a supplier, so its URL and title are read when
                    // the activation result is built rather than now.
                    capture.opened(url, popup::snapshotOpenedTab);
                }
                // The popup tab's session is returned unopened. Gecko opens it for the new window.
                return GeckoResult.fromValue(popup.session);
            }
        };
    }

    private ExternalRegistration createExternalRegistration(PooledTab tab) {
        // Unregistering removes the entry only while it still maps to this tab, so a stale
        // registration cannot dispose a replacement.
        return new ExternalRegistration(this, tab, () -> {
            if (tabs.remove(tab.tabId, tab)) {
                disposeTabOnMain(tab);
            }
        });
    }

    private byte[] captureImage(
            String tabId, int targetWidth, int effectiveQuality,
            Bitmap.CompressFormat format) throws Exception {
        PooledTab tab = requireTab(tabId);
        CompletableFuture<Bitmap> frame = new CompletableFuture<>();
        runOnMainSync(() -> {
            // A tab shown in a visible view is captured from that view. Otherwise an offscreen
            // display is created on demand and captured.
            GeckoView visible = tab.attachedVisibleView;
            GeckoResult<Bitmap> result;
            if (visible != null) {
                result = visible.capturePixels();
            } else {
                ensureOffscreenDisplay(tab);
                GeckoDisplay display = tab.offscreenDisplay;
                result = display == null
                        ? GeckoResult.fromException(new IllegalStateException(
                        "Offscreen GeckoDisplay unavailable"))
                        : display.capturePixels();
            }
            result.accept(frame::complete, frame::completeExceptionally);
            return null;
        });
        // Waits up to 8 s on the worker for the frame.
        Bitmap source = frame.get(8_000, TimeUnit.MILLISECONDS);
        if (source == null) {
            throw new IllegalStateException("GeckoDisplay.capturePixels returned null");
        }
        // A one-element array, so the encoder lambda can swap in the scaled bitmap it keeps
        // between calls.
        Bitmap[] retained = new Bitmap[] { source };
        try {
            GeckoAutomationEngine.ScreenshotEncoder encoder = (width, quality) -> {
                // Rescales from the full-size source whenever the requested width differs, keeping
                // the aspect ratio. For example, a 1080x2340 source at width 540 becomes 540x1170.
                // The height never drops below 1.
                if (retained[0].getWidth() != width) {
                    double sourceHeight = source.getHeight();
                    int scaledHeight = Math.max(1,
                            (int) Math.round((double) width / source.getWidth() * sourceHeight));
                    Bitmap scaled = Bitmap.createScaledBitmap(source, width, scaledHeight, true);
                    // The previous scaled copy is recycled. The source is kept for later rescales.
                    if (retained[0] != source) {
                        retained[0].recycle();
                    }
                    retained[0] = scaled;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!retained[0].compress(format, quality, output)) {
                    throw new IllegalStateException(format + " compression failed");
                }
                return output.toByteArray();
            };
            // Never scales up: the first width is the smaller of the source width and the target.
            // The engine helpers decide which widths and qualities they then pass to the encoder.
            int width = Math.min(source.getWidth(), targetWidth);
            return format == Bitmap.CompressFormat.JPEG
                    ? GeckoAutomationEngine.encodeScreenshot(width, effectiveQuality, encoder)
                    : GeckoAutomationEngine.encodePng(width, effectiveQuality, encoder);
        } finally {
            // The last scaled copy and the source are both recycled, whether encoding succeeded or
            // failed.
            if (retained[0] != source) {
                retained[0].recycle();
            }
            source.recycle();
        }
    }

    void awaitNavigation(PooledTab tab, CompletableFuture<Void> navigation)
            throws InterruptedException, ExecutionException, TimeoutException {
        try {
            // Waits at most 15 s. A timeout propagates as TimeoutException.
            navigation.get(NAVIGATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            if (cause instanceof ActionException) {
                throw (ActionException) cause;
            }
            throw error;
        } finally {
            // Clears the pending future only if it is still this one, so a newer wait started
            // meanwhile is kept.
            tab.navigation.clear(navigation);
        }
        // A dialog that opened after the navigation finished still fails this call.
        tab.requireNoPendingDialog();
    }

    private void ensureOffscreenDisplay(PooledTab tab) {
        // Does nothing for disposed tabs, for tabs shown in a visible view, or when a display
        // already exists.
        if (tab.disposed || tab.attachedVisibleView != null || tab.offscreenDisplay != null) {
            return;
        }
        // The surface uses the viewport's physical pixel size, so offscreen captures match the
        // configured device size.
        int width = tab.viewport.physicalWidth();
        int height = tab.viewport.physicalHeight();
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(width, height);
        Surface surface = new Surface(texture);
        GeckoDisplay display = tab.session.acquireDisplay();
        display.surfaceChanged(new GeckoDisplay.SurfaceInfo.Builder(surface)
                .size(width, height)
                .build());
        // All three objects are kept so that releaseOffscreenDisplay can free them later.
        tab.offscreenTexture = texture;
        tab.offscreenSurface = surface;
        tab.offscreenDisplay = display;
    }

    void disposeTabOnMain(PooledTab tab) {
        // Safe to call repeatedly. Marking disposed first makes requireTab and the page-start
        // handler treat the tab as gone during teardown.
        if (tab.disposed) {
            return;
        }
        tab.disposed = true;
        // Pending navigation waits fail with tab-not-found, the open dialog is dismissed, and
        // waiting commands complete with this message before anything is released.
        tab.failAllPending("Automation tab closed");
        // A user-owned session belongs to its host view. Only the bridge link and the port
        // reference are dropped, and the session stays open.
        if (!tab.poolOwnsSessionLifetime()) {
            if (tab.externalBridge != null) {
                tab.externalBridge.clearAutomationDelegate(tab);
            }
            tab.port = null;
            return;
        }
        // For a pool-owned tab, the host view, display and port are released and every delegate is
        // removed before the session closes.
        releaseAdoptedHost(tab);
        releaseOffscreenDisplay(tab);
        if (tab.port != null) {
            tab.port.setDelegate(RETIRED_PORT_DELEGATE);
            tab.port = null;
        }
        // Detaching the delegates keeps callbacks from a closing session away from the disposed
        // tab.
        tab.session.setProgressDelegate(null);
        tab.session.setContentDelegate(null);
        tab.session.setNavigationDelegate(null);
        tab.session.setHistoryDelegate(null);
        tab.session.setPromptDelegate(null);
        if (tab.session.isOpen()) {
            tab.session.close();
        }
    }

    private void releaseAdoptedHost(PooledTab tab) {
        FlutterWebView adopted = tab.adoptedHost;
        if (adopted == null) {
            return;
        }
        // Fields are cleared before the view is disposed, so the view's dispose callback finds no
        // adoptedHost and does nothing.
        tab.adoptedHost = null;
        tab.attachedVisibleView = null;
        adopted.disposeAdoptedView();
        // The hosting view may have set its own delegates on the shared session. For live tabs,
        // the pool's delegates, message routing and port delegate are reinstalled.
        if (!tab.disposed) {
            installDelegates(tab);
            GeckoJavaScriptBridge.setSessionMessageDelegate(
                    tab.session, builtInExtension, tab);
            if (tab.port != null) {
                tab.port.setDelegate(tab);
            }
        }
    }

    void disposeTabsOnMain(List<PooledTab> tabsToDispose) {
        for (PooledTab tab : tabsToDispose) {
            disposeTabOnMain(tab);
        }
    }

    private void releaseOffscreenDisplay(PooledTab tab) {
        if (tab.offscreenDisplay != null) {
            try {
                // The surface is reported destroyed before the display is released. Any exception
                // is ignored, and the fields are cleared either way.
                tab.offscreenDisplay.surfaceDestroyed();
                tab.session.releaseDisplay(tab.offscreenDisplay);
            } catch (Exception ignored) {
                // Releasing the display is best-effort.
            }
            tab.offscreenDisplay = null;
        }
        if (tab.offscreenSurface != null) {
            tab.offscreenSurface.release();
            tab.offscreenSurface = null;
        }
        if (tab.offscreenTexture != null) {
            tab.offscreenTexture.release();
            tab.offscreenTexture = null;
        }
    }

    private void moveOffscreen(PooledTab tab) {
        // Releasing the host first clears attachedVisibleView, which ensureOffscreenDisplay
        // requires before it creates a display.
        releaseAdoptedHost(tab);
        tab.attachMode = "Offscreen";
        ensureOffscreenDisplay(tab);
        tab.session.setActive(true);
    }

    private static boolean isErrorDocument(String url) {
        // Gecko's own error pages. They are never stored as the tab's current URL.
        return url.startsWith("about:neterror")
                || url.startsWith("about:certerror")
                || url.startsWith("about:blocked");
    }

    <T> T runOnMainSync(Callable<T> callable) throws Exception {
        // Rejects work after disposeAll, on any thread.
        if (disposed) {
            throw new IllegalStateException("Automation engine disposed");
        }
        // Runs inline on the main thread, so nested calls from main-thread code do not wait on
        // themselves.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return callable.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        // Registered before posting, so disposeAll can fail it. The second disposed check covers a
        // disposal that lands between the first check and registration.
        pendingOwnerCalls.add(result);
        if (disposed) {
            result.completeExceptionally(new IllegalStateException("Automation engine disposed"));
        }
        // completeCallable skips the callable when the future is already done, so a timed-out or
        // disposed call never runs late on the main thread.
        mainHandler.post(() -> completeCallable(result, callable));
        try {
            return result.get(15_000, TimeUnit.MILLISECONDS);
        } catch (ExecutionException error) {
            Throwable cause = error.getCause();
            // Checked exceptions and runtime exceptions from the callable are rethrown unwrapped.
            // Errors stay wrapped in ExecutionException.
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw error;
        } finally {
            pendingOwnerCalls.remove(result);
            // Cancelling after a timeout marks the future done, so the queued task will skip the
            // callable.
            result.cancel(false);
        }
    }

    static <T> void completeCallable(
            CompletableFuture<T> result, Callable<T> callable) {
        if (result.isDone()) {
            return;
        }
        try {
            result.complete(callable.call());
        } catch (Throwable error) {
            result.completeExceptionally(error);
        }
    }

    /**
     * Holds one tab's state, shared by main-thread callbacks and worker-thread readers. It
     * receives extension port messages and bridge events and turns them into navigation, command
     * and dialog outcomes.
     */
    public static final class PooledTab implements WebExtension.MessageDelegate,
            GeckoJavaScriptBridge.AutomationDelegate {

        /**
         * AUTOMATION_OWNED: the pool controls the session. USER_OWNED_AWAITING_HOST: the tab is
         * handed to the user but no view exists yet, so the pool still owns the session.
         * USER_OWNED: a host view owns the session.
         */
        public enum Ownership {
            AUTOMATION_OWNED,
            USER_OWNED_AWAITING_HOST,
            USER_OWNED
        }

        final String tabId;
        final GeckoSession session;
        final boolean incognito;
        final String userContext;
        final LogicalViewport viewport;
        /**
         * Starts at 1 and rises by one for each new or restored document the page reports as
         * ready.
         */
        final AtomicLong documentGeneration = new AtomicLong(1);
        final NavigationWait navigation = new NavigationWait();
        /**
         * Guarded by the tab's monitor through recordHistory, replaceHistory and snapshotState.
         */
        final List<String> navigationHistory = new ArrayList<>();
        /**
         * Commands awaiting a reply, keyed by id. Ids also present in queuedCommands have not been
         * posted yet.
         */
        final Map<String, CompletableFuture<GeckoAutomationEngine.CommandOutcome>>
                pendingCommands = new ConcurrentHashMap<>();
        final Map<String, JSONObject> queuedCommands = new ConcurrentHashMap<>();
        /**
         * Answers given before a dialog appeared, consumed first in, first out by onPrompt.
         */
        final Deque<DialogDecision> queuedDecisions = new ArrayDeque<>();

        FlutterWebView adoptedHost;
        GeckoView attachedVisibleView;
        GeckoDisplay offscreenDisplay;
        Surface offscreenSurface;
        SurfaceTexture offscreenTexture;
        WebExtension.Port port;
        /**
         * True after a ready message on the current port. Until then commands are queued rather
         * than posted.
         */
        private boolean portReady;
        /**
         * Added to each document's diagnostic sequence numbers so they keep increasing across
         * documents. On each new document it is set to the highest value seen so far.
         */
        private long diagnosticSequenceBase;
        private long lastDiagnosticSequence;
        volatile GeckoJavaScriptBridge externalBridge;
        volatile Ownership ownership;
        volatile String attachMode = "Offscreen";
        volatile String currentUrl;
        String currentDocumentId;
        volatile String currentTitle = "";
        /**
         * The session state, base64-encoded. It stays null for incognito tabs.
         */
        volatile String webviewStateBase64;
        volatile PendingDialog pendingDialog;
        PopupCapture popupCapture;
        volatile boolean disposed = false;
        boolean canGoBack;

        public PooledTab(String tabId, GeckoSession session, OffscreenTabConfig config,
                  LogicalViewport viewport,
                  GeckoView attachedVisibleView,
                  GeckoJavaScriptBridge externalBridge) {
            this.tabId = tabId;
            this.session = session;
            this.incognito = config.incognito;
            this.userContext = config.userContext;
            this.viewport = viewport;
            this.externalBridge = externalBridge;
            // A tab built with a bridge is a user-owned view registration. Pool-created tabs pass
            // no bridge and start automation-owned.
            this.ownership = externalBridge == null
                    ? Ownership.AUTOMATION_OWNED : Ownership.USER_OWNED;
            this.attachedVisibleView = attachedVisibleView;
            if (this.ownership == Ownership.USER_OWNED) {
                this.attachMode = "AttachedVisible";
            }
            // Stores the config's URL untrimmed. ensureTab trims only for the load it issues.
            this.currentUrl = config.initialUrl == null || config.initialUrl.isEmpty()
                    ? "about:blank" : config.initialUrl;
        }

        @Override
        public void onAutomationPort(WebExtension.Port connectedPort) {
            // A new port must send ready again before queued commands are posted to it.
            if (port != connectedPort) {
                port = connectedPort;
                portReady = false;
            }
        }

        public boolean canBeAdoptedByPlatformHost() {
            return ownership == Ownership.AUTOMATION_OWNED
                    || ownership == Ownership.USER_OWNED_AWAITING_HOST;
        }

        public boolean isOwnedByAutomation() {
            return ownership == Ownership.AUTOMATION_OWNED;
        }

        public boolean poolOwnsSessionLifetime() {
            // The pool closes the session in exactly the states where a platform host may still
            // adopt it, meaning no host owns it yet.
            return canBeAdoptedByPlatformHost();
        }

        // ---- JavaScript bridge messages ----

        @Override
        public void onConnect(WebExtension.Port connectedPort) {
            // A different older port is retired and handled as a disconnect. That fails commands
            // already posted on it and keeps queued ones.
            if (port != null && port != connectedPort) {
                port.setDelegate(RETIRED_PORT_DELEGATE);
                onDisconnect(port);
            }
            connectedPort.setDelegate(this);
            onAutomationPort(connectedPort);
        }

        @Override
        public void onDisconnect(WebExtension.Port disconnectedPort) {
            // Disconnects of ports other than the current one are ignored.
            if (port == disconnectedPort) {
                port = null;
                portReady = false;
                for (Map.Entry<String, CompletableFuture<GeckoAutomationEngine.CommandOutcome>> entry
                        : pendingCommands.entrySet()) {
                    // Posted commands can no longer get a reply, so they complete with an error
                    // outcome. Queued commands stay to be sent after the next ready.
                    if (!queuedCommands.containsKey(entry.getKey())) {
                        entry.getValue().complete(
                                GeckoAutomationEngine.CommandOutcome.error(
                                        "WebExtension port disconnected"));
                    }
                }
                pendingCommands.keySet().removeIf(id -> !queuedCommands.containsKey(id));
            }
        }

        @Override
        public void onPortMessage(Object message, WebExtension.Port sourcePort) {
            // Messages from retired ports and non-JSON messages are dropped.
            if (sourcePort != port || !(message instanceof JSONObject)) {
                return;
            }
            JSONObject payload = (JSONObject) message;
            String type = payload.optString("type", "");
            if ("ready".equals(type)) {
                String documentId = payload.optString("documentId");
                String readyUrl = payload.optString("url", currentUrl);
                // A ready message from an error page returns before marking the port ready, so
                // queued commands stay queued.
                if (isErrorDocument(readyUrl)) {
                    return;
                }
                // A new non-empty document id, or a page restored from cache, starts a new
                // document. The diagnostics base moves up, the URL and history update, the
                // generation rises and NavigationWait learns the document is ready.
                boolean newDocument = !documentId.isEmpty()
                        && !documentId.equals(currentDocumentId);
                boolean restored = payload.optBoolean("persisted");
                if (newDocument || restored) {
                    diagnosticSequenceBase = lastDiagnosticSequence;
                    currentDocumentId = documentId;
                    currentUrl = readyUrl;
                    recordHistory(currentUrl);
                    documentGeneration.incrementAndGet();
                    navigation.documentReady();
                }
                // Queued commands are flushed on every ready message, including a repeated ready
                // from the same document.
                portReady = true;
                flushQueuedCommands();
                // Runs after documentReady, so a back or action wait ends even when the restore
                // fired no page load.
                if (restored) {
                    navigation.documentRestored();
                }
                return;
            }

            // Until ready, checkpoints and results from the page are ignored.
            if (!portReady) {
                return;
            }
            if ("diagnosticsCheckpoint".equals(type)) {
                updateDiagnosticSequence(payload);
                return;
            }
            if (!"automationResult".equals(type)) {
                return;
            }
            // Results also advance the diagnostic sequence, the same way checkpoints do.
            updateDiagnosticSequence(payload);

            String id = payload.optString("id", "");
            CompletableFuture<GeckoAutomationEngine.CommandOutcome> future =
                    pendingCommands.remove(id);
            // The id is removed from both maps. A reply for an unknown or cancelled id is dropped.
            queuedCommands.remove(id);
            if (future == null) {
                return;
            }
            // Outcome precedence: too large first, then success with resultJson (defaulting to
            // "null"), otherwise an error text (defaulting to "failed").
            if (payload.optBoolean("resultTooLarge", false)) {
                future.complete(GeckoAutomationEngine.CommandOutcome.resultTooLarge());
            } else if (payload.optBoolean("success", false)) {
                future.complete(GeckoAutomationEngine.CommandOutcome.ok(
                        payload.optString("resultJson", "null")));
            } else {
                future.complete(GeckoAutomationEngine.CommandOutcome.error(
                        payload.optString("error", "failed")));
            }
        }

        // ---- Prompt and queued-dialog state ----

        public GeckoResult<PromptResponse> onPrompt(PendingDialog dialog) {
            // A decision queued earlier by handleDialog answers this dialog at once, and nothing
            // gets blocked.
            DialogDecision decision = queuedDecisions.poll();
            if (decision != null) {
                dialog.resolve(decision.accept, decision.promptText);
                return dialog.result;
            }
            if (pendingDialog != null) {
                // An earlier dialog still open is dismissed, so at most one dialog is pending.
                pendingDialog.resolve(false, null);
            }
            pendingDialog = dialog;
            ActionException blocked = dialog.blocked();
            // Fail waiting navigations and commands now instead of letting them time out
            // behind the dialog.
            navigation.fail(blocked);
            // Waiting commands fail with the blocked exception, which sendExtensionCommand
            // rethrows unwrapped. Their queued envelopes are dropped too.
            for (CompletableFuture<GeckoAutomationEngine.CommandOutcome> pending
                    : pendingCommands.values()) {
                pending.completeExceptionally(blocked);
            }
            pendingCommands.clear();
            queuedCommands.clear();
            return dialog.result;
        }

        public void requireNoPendingDialog() {
            PendingDialog dialog = pendingDialog;
            if (dialog != null) {
                throw dialog.blocked();
            }
        }

        public void enqueueCommand(
                String commandId,
                JSONObject envelope,
                CompletableFuture<GeckoAutomationEngine.CommandOutcome> future) {
            // A disposed tab answers with an error outcome instead of throwing.
            if (disposed) {
                future.complete(GeckoAutomationEngine.CommandOutcome.error("Tab disposed"));
                return;
            }
            pendingCommands.put(commandId, future);
            if (portReady) {
                postCommand(envelope);
            } else {
                queuedCommands.put(commandId, envelope);
            }
        }

        public void cancelCommand(String commandId) {
            pendingCommands.remove(commandId);
            queuedCommands.remove(commandId);
        }

        public void failAllPending(String message) {
            // The navigation wait fails with tab-not-found. Commands instead complete normally
            // with an error outcome carrying the message.
            navigation.fail(new ActionException(STATUS_TAB_NOT_FOUND, message));
            if (pendingDialog != null) {
                pendingDialog.resolve(false, null);
                pendingDialog = null;
            }
            queuedDecisions.clear();
            queuedCommands.clear();
            for (CompletableFuture<GeckoAutomationEngine.CommandOutcome> future
                    : pendingCommands.values()) {
                future.complete(GeckoAutomationEngine.CommandOutcome.error(message));
            }
            pendingCommands.clear();
        }

        public void clearDialogsOnUserHandoff() {
            // Dismisses the open dialog and forgets queued decisions. Pending commands and
            // navigation waits are left untouched.
            if (pendingDialog != null) {
                pendingDialog.resolve(false, null);
                pendingDialog = null;
            }
            queuedDecisions.clear();
        }

        private void flushQueuedCommands() {
            if (queuedCommands.isEmpty()) {
                return;
            }
            // Iterates a copy and removes each entry before posting it. The order follows the
            // concurrent map's iteration, not submission order.
            List<Map.Entry<String, JSONObject>> commands =
                    new ArrayList<>(queuedCommands.entrySet());
            for (Map.Entry<String, JSONObject> command : commands) {
                queuedCommands.remove(command.getKey());
                postCommand(command.getValue());
            }
        }

        private void postCommand(JSONObject envelope) {
            try {
                // Each envelope carries the base in effect when it is posted, not when it was
                // queued.
                envelope.put("diagnosticSequenceBase", diagnosticSequenceBase);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            port.postMessage(envelope);
        }

        private void updateDiagnosticSequence(JSONObject payload) {
            // Keeps the highest value seen. For example, with a base of 10 and an incoming
            // sequence of 3, the last value becomes at least 13.
            lastDiagnosticSequence = Math.max(
                    lastDiagnosticSequence,
                    diagnosticSequenceBase
                            + payload.optLong("diagnosticSequence", 0L));
        }

        public OffscreenTabConfig popupConfig(String requestedUrl) {
            // Popups inherit the viewport, incognito flag and user context. The tab id is left
            // null because the popup factory assigns a UUID.
            return new OffscreenTabConfig(
                    null, requestedUrl, viewport, incognito, userContext);
        }

        public synchronized void recordHistory(String url) {
            // Empty URLs and consecutive duplicates are skipped. For example, a, a, b records as
            // [a, b].
            if (!url.isEmpty()
                    && (navigationHistory.isEmpty()
                    || !navigationHistory.get(navigationHistory.size() - 1).equals(url))) {
                navigationHistory.add(url);
            }
        }

        public synchronized void replaceHistory(List<String> urls) {
            navigationHistory.clear();
            navigationHistory.addAll(urls);
        }

        public synchronized TabState snapshotState() {
            return new TabState(tabId, incognito, userContext, viewport,
                    attachMode, documentGeneration.get(), currentUrl, currentTitle,
                    navigationHistory, webviewStateBase64);
        }

        public OpenedTab snapshotOpenedTab() {
            // Read when the activation result is built, so it gives the popup's URL and title at
            // that moment.
            return new OpenedTab(tabId, currentUrl, currentTitle);
        }

        public void resolveOrQueueDialog(boolean accept, String promptText) {
            // Same handling as handleDialog, callable directly on the tab by code already on the
            // main thread.
            if (pendingDialog != null) {
                PendingDialog dialog = pendingDialog;
                pendingDialog = null;
                dialog.resolve(accept, promptText);
            } else {
                queuedDecisions.add(new DialogDecision(accept, promptText));
            }
        }

        // ---- AutomationDelegate ----

        @Override
        public void onAutomationPageStart(String url) {
            // Error-page starts still reach NavigationWait, which ignores them itself, but they
            // never replace currentUrl.
            navigation.pageStarted(url);
            if (isErrorDocument(url)) {
                return;
            }
            currentUrl = url;
        }

        @Override
        public void onAutomationPageStop(boolean success) {
            navigation.pageStopped(success);
        }

        @Override
        public void onAutomationLocationChange(String url) {
            if (url == null || url.isEmpty()) {
                return;
            }
            // An error page with no error recorded yet becomes an error_document navigation error,
            // reported against the previous URL.
            if (isErrorDocument(url)) {
                if (navigation.error() == null) {
                    navigation.loadFailed(new GeckoAutomationEngine.NavigationError(
                            currentUrl, "error_document", "navigation",
                            "Gecko displayed an error document"));
                }
                return;
            }
            currentUrl = url;
            recordHistory(url);
            // Back and action waits can finish on a location change when no load or document is
            // outstanding.
            navigation.locationChanged();
        }

        @Override
        public void onAutomationCanGoBack(boolean canGoBack) {
            this.canGoBack = canGoBack;
        }

        @Override
        public void onAutomationSessionState(GeckoSession.SessionState state) {
            String encoded = state.toString();
            // Not stored for incognito tabs or for an empty serialization.
            webviewStateBase64 = incognito || encoded == null || encoded.isEmpty()
                    ? null
                    : Base64.encodeToString(
                    encoded.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

            ArrayList<String> urls = new ArrayList<>(state.size());
            for (GeckoSession.HistoryDelegate.HistoryItem item : state) {
                if (item.getUri() != null && !item.getUri().isEmpty()) {
                    urls.add(item.getUri());
                }
            }
            // Replaces history even with an empty list, unlike the history delegate, which keeps
            // the old list when no URLs remain.
            replaceHistory(urls);
        }

        @Override
        public void onAutomationLoadError(String uri, WebRequestError error) {
            String category;
            // Maps the error's category number to a name. Any value outside the listed cases, for
            // example 1, becomes "unknown".
            switch (error.category) {
                case 2:
                    category = "security";
                    break;
                case 3:
                    category = "network";
                    break;
                case 4:
                    category = "content";
                    break;
                case 5:
                    category = "uri";
                    break;
                case 6:
                    category = "proxy";
                    break;
                case 7:
                    category = "safe_browsing";
                    break;
                default:
                    category = "unknown";
            }
            // Falls back to the current URL when Gecko reports none.
            String failedUrl = uri == null || uri.isEmpty() ? currentUrl : uri;
            String message = error.getMessage() != null
                    ? error.getMessage() : error.toString();
            navigation.loadFailed(
                    new NavigationError(failedUrl, error.code, category, message));
        }

    }

    public static final class ExternalRegistration implements
            FlutterWebView.Lifecycle.Registration<
                    GeckoAutomationTabPool, GeckoSession, GeckoJavaScriptBridge> {
        private final GeckoAutomationTabPool pool;
        private final PooledTab tab;
        private final Runnable unregister;

        ExternalRegistration(GeckoAutomationTabPool pool, PooledTab tab,
                             Runnable unregister) {
            this.pool = pool;
            this.tab = tab;
            this.unregister = unregister;
        }

        @Override
        public boolean matches(
                GeckoAutomationTabPool owner, String tabId, GeckoSession session,
                GeckoJavaScriptBridge javaScriptBridge) {
            // Matches only this pool, a live tab with the same id, and the identical session and
            // bridge objects.
            return this.pool == owner
                    && !tab.disposed
                    && tab.tabId.equals(tabId)
                    && tab.session == session
                    && tab.externalBridge == javaScriptBridge;
        }

        @Override
        public void unregister() {
            unregister.run();
        }
    }

    public static final class PendingDialog {
        final GeckoSession.PromptDelegate.AlertPrompt alertPrompt;
        final GeckoSession.PromptDelegate.ButtonPrompt buttonPrompt;
        final GeckoSession.PromptDelegate.TextPrompt textPrompt;
        final GeckoResult<PromptResponse> result = new GeckoResult<>();

        public PendingDialog(GeckoSession.PromptDelegate.AlertPrompt alertPrompt,
                      GeckoSession.PromptDelegate.ButtonPrompt buttonPrompt,
                      GeckoSession.PromptDelegate.TextPrompt textPrompt) {
            this.alertPrompt = alertPrompt;
            this.buttonPrompt = buttonPrompt;
            this.textPrompt = textPrompt;
        }

        public ActionException blocked() {
            // Reported as alert, confirm or prompt, together with the JSON-quoted dialog message.
            String kind = alertPrompt != null ? "alert"
                    : buttonPrompt != null ? "confirm" : "prompt";
            String message = alertPrompt != null ? alertPrompt.message
                    : buttonPrompt != null ? buttonPrompt.message : textPrompt.message;
            return new ActionException(STATUS_ACTION_REJECTED,
                    "Blocked by pending JavaScript dialog (" + kind + ", "
                            + JSONObject.quote(message) + "); call page_act(op=\"dialog\") "
                            + "to resolve before continuing.");
        }

        public void resolve(boolean accept, String promptText) {
            if (alertPrompt != null) {
                // Alerts are always dismissed, whatever the accept flag says.
                result.complete(alertPrompt.dismiss());
            } else if (buttonPrompt != null) {
                // Button prompts map accept to the positive button and decline to the negative
                // one.
                result.complete(accept
                        ? buttonPrompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.POSITIVE)
                        : buttonPrompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.NEGATIVE));
            } else if (textPrompt != null) {
                // Accepting a text prompt with null text sends an empty string.
                result.complete(accept
                        ? textPrompt.confirm(promptText == null ? "" : promptText)
                        : textPrompt.dismiss());
            }
        }

    }

    public static final class DialogDecision {
        final boolean accept;
        final String promptText;

        public DialogDecision(boolean accept, String promptText) {
            this.accept = accept;
            this.promptText = promptText;
        }
    }

    /**
     * Tracks one navigation wait at a time, under the object's monitor. Page events complete or
     * fail the pending future, and starting a new wait completes the previous one normally.
     */
    public static final class NavigationWait {
        private CompletableFuture<Void> pending;
        private String loadUrl = "about:blank";
        private String requestedUrl;
        private boolean historyBack;
        private boolean actionProbe;
        private boolean loading;
        private boolean succeeded;
        /**
         * Set while a fresh session's initial about:blank is being skipped, so its page stop is
         * ignored too.
         */
        private boolean ignoredInitialBlank;
        private boolean started;
        private boolean waitingForDocument;
        /**
         * Counts real page starts. errorGeneration records which of them the last error belongs
         * to.
         */
        private long navigationGeneration;
        private NavigationError lastNavigationError;
        private long errorGeneration = -1L;

        public synchronized CompletableFuture<Void> beginLoad(String url) {
            CompletableFuture<Void> navigation = begin(false);
            requestedUrl = url;
            return navigation;
        }

        public synchronized CompletableFuture<Void> begin(boolean back) {
            // Any earlier wait completes normally rather than failing, so its caller returns as if
            // the navigation had finished.
            complete();
            historyBack = back;
            actionProbe = false;
            requestedUrl = null;
            ignoredInitialBlank = false;
            pending = new CompletableFuture<>();
            return pending;
        }

        public synchronized CompletableFuture<Void> beginAction() {
            CompletableFuture<Void> action = begin(false);
            actionProbe = true;
            // Records whether a load was already under way when the action began. finishProbe will
            // then not cut that wait short.
            started = inProgress();
            return action;
        }

        public synchronized void finishProbe(CompletableFuture<Void> action) {
            // Completes only if this is still the pending wait and no page start arrived
            // meanwhile.
            if (pending == action && !started) {
                complete();
            }
        }

        public synchronized void clear(CompletableFuture<Void> future) {
            if (pending == future) {
                pending = null;
            }
        }

        public synchronized void pageStarted(String url) {
            // A fresh session's first about:blank start is skipped when another URL was requested.
            // For example, requesting a page at generation 0 and then receiving a start for
            // about:blank is ignored.
            ignoredInitialBlank = requestedUrl != null
                    && !"about:blank".equals(requestedUrl)
                    && "about:blank".equals(url)
                    && navigationGeneration == 0L;
            if (ignoredInitialBlank || isErrorDocument(url)) {
                return;
            }
            navigationGeneration++;
            loadUrl = url;
            loading = true;
            succeeded = false;
            waitingForDocument = true;
            started = true;
        }

        public synchronized void pageStopped(boolean success) {
            // Stops for a skipped blank page, or with no load in flight, are dropped.
            if (ignoredInitialBlank || !loading) {
                return;
            }
            if (!success) {
                loadFailed(new NavigationError(loadUrl, "load_failed", "navigation",
                        "Gecko stopped loading the main document"));
                return;
            }
            loading = false;
            succeeded = true;
            clearRecoveredError();
            // Action waits also need the new document's ready message, so they complete in
            // documentReady unless that message already arrived.
            if (!actionProbe || !waitingForDocument) {
                complete();
            }
        }

        public synchronized void loadFailed(NavigationError error) {
            lastNavigationError = error;
            // Ties the error to the current navigation, so a later successful navigation can clear
            // it.
            errorGeneration = navigationGeneration;
            loading = false;
            succeeded = false;
            waitingForDocument = false;
            fail(error.rejected());
        }

        public synchronized void documentReady() {
            waitingForDocument = false;
            clearRecoveredError();
            // An action wait completes once a started load has stopped and its document reported
            // ready, in either order.
            if (actionProbe && started && !loading) {
                complete();
            }
        }

        public synchronized void documentRestored() {
            loading = false;
            waitingForDocument = false;
            // Restored documents end back and action waits even without a page load.
            if (historyBack || actionProbe) {
                complete();
            }
        }

        public synchronized void locationChanged() {
            // Back and action waits also end on a location change, provided no load or document is
            // outstanding.
            if ((historyBack || actionProbe) && !loading && !waitingForDocument) {
                complete();
            }
        }

        public synchronized NavigationError error() {
            return lastNavigationError;
        }

        public synchronized void fail(ActionException error) {
            if (pending != null) {
                pending.completeExceptionally(error);
                pending = null;
            }
        }

        public boolean inProgress() {
            synchronized (this) {
                return loading || waitingForDocument;
            }
        }

        private void clearRecoveredError() {
            // Clear the error only after a later navigation has fully succeeded.
            if (succeeded && !waitingForDocument && errorGeneration < navigationGeneration) {
                lastNavigationError = null;
            }
        }

        private void complete() {
            if (pending != null) {
                pending.complete(null);
                pending = null;
            }
        }

    }

    /**
     * Records the popups of one activation. Allowed popup prompts are kept by URI until a matching
     * new session or rejection consumes them.
     */
    public static final class PopupCapture {
        private final List<Supplier<OpenedTab>> opened = new ArrayList<>();
        private final List<String> pendingPopups = new ArrayList<>();
        private String rejectedPopup;

        private static String normalizePopupUri(String uri) {
            // Compare URIs without a trailing path slash.
            try {
                URI parsed = URI.create(uri).normalize();
                String path = parsed.getRawPath();
                if (path != null && path.endsWith("/")) {
                    // Drops one slash just before the query, fragment or end. For example, a path
                    // of /docs/?q=1 compares as /docs?q=1.
                    return parsed.toString().replaceFirst("^([^?#]*)/(?=[?#]|$)", "$1");
                }
                return parsed.toString();
            } catch (IllegalArgumentException ignored) {
                // URIs that fail to parse are compared as given.
                return uri;
            }
        }

        private void resolvePrompt(String uri) {
            String normalized = normalizePopupUri(uri);
            for (int i = 0; i < pendingPopups.size(); i++) {
                if (normalized.equals(normalizePopupUri(pendingPopups.get(i)))) {
                    pendingPopups.remove(i);
                    return;
                }
            }
            // With no match, the oldest prompt is consumed, so each session or rejection still
            // removes one prompt.
            if (!pendingPopups.isEmpty()) {
                pendingPopups.remove(0);
            }
        }

        public void opened(String sourceUri, Supplier<OpenedTab> snapshot) {
            resolvePrompt(sourceUri);
            opened.add(snapshot);
        }

        public void prompted(String sourceUri) {
            pendingPopups.add(sourceUri);
        }

        public void rejected(String sourceUri) {
            resolvePrompt(sourceUri);
            rejectedPopup = sourceUri;
        }

        public ActionWindows result() {
            ArrayList<OpenedTab> tabs = new ArrayList<>(opened.size());
            for (Supplier<OpenedTab> snapshot : opened) {
                tabs.add(snapshot.get());
            }
            String rejected = rejectedPopup;
            // If nothing was rejected, the most recent prompt that never opened a session is
            // reported as rejected.
            if (rejected == null && !pendingPopups.isEmpty()) {
                rejected = pendingPopups.get(pendingPopups.size() - 1);
            }
            return new ActionWindows(tabs, rejected);
        }

    }
}
