/*
 * Connects one Gecko session to a built-in web extension and carries JavaScript evaluations,
 * cookie lookups, user script registrations and zoom or viewport updates to the page over a single
 * page port. attach loads or reuses the extension and installs the delegates, and onConnect adopts
 * the new port and flushes whatever was queued while none was open. Requests carry string ids that
 * key maps of waiting callbacks, and replies arriving in onPortMessage are matched back by those
 * ids. Runtime messages are routed by tab id through a static weak map to the bridge that
 * registered that tab. Disconnect and dispose fail every outstanding request, and only the static
 * tab map is guarded by a lock.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;

import com.zalnezo.webview.android.geckoview.MyCookieManager;
import com.zalnezo.webview.android.geckoview.types.UserScriptInjectionTime;
import com.zalnezo.webview.android.geckoview.types.WebResourceRequestExt;
import com.zalnezo.webview.android.geckoview.types.WebResourceResponseExt;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;
import com.zalnezo.webview.android.geckoview.webview.WebViewChannelDelegate;

import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;

/**
 * Connects an ZalnezoWebView to the built-in Gecko bridge WebExtension.
 *
 * Evaluations, cookie requests and user script messages are queued until the page port is
 * connected and then posted to it. Reports coming back from the extension (viewport, favicon,
 * HTTP errors, main frame responses, handler calls) are forwarded to the WebView.
 */
public class GeckoJavaScriptBridge implements WebExtension.MessageDelegate,
        WebExtension.PortDelegate {
    private static final String LOG_TAG = "GeckoJavaScriptBridge";
    private static final String EXTENSION_ID = "zalnezo-webview-gecko-bridge@zalnezo.net";
    /**
     * Passed together with EXTENSION_ID to ensureBuiltIn to load the packaged extension from the
     * app assets.
     */
    private static final String EXTENSION_LOCATION =
            "resource://android/assets/zalnezo_webview_gecko_bridge/";
    /**
     * Native app name under which both the runtime router and the session delegate are registered,
     * so extension messages sent to this name reach them.
     */
    private static final String NATIVE_APP = "zalnezo_webview_gecko_bridge";
    /**
     * Delegate that keeps the interface defaults and adds nothing; it is set on a replaced or
     * disposed port so that port's later messages and disconnect no longer reach this bridge.
     */
    private static final WebExtension.PortDelegate RETIRED_PORT_DELEGATE =
            new WebExtension.PortDelegate() {
            };

    /**
     * Static and shared by every bridge, so register and unregister operation ids do not repeat
     * across bridges in the same process.
     */
    private static final AtomicInteger NEXT_USER_SCRIPT_MESSAGE_ID = new AtomicInteger(1);

    /**
     * Receives the page port once the page reports ready, the forwarded port messages and
     * disconnects, and the navigation events passed on by the bridge's onAutomation methods.
     */
    public interface AutomationDelegate extends WebExtension.PortDelegate {
        void onAutomationPort(WebExtension.Port port);

        void onAutomationPageStart(String url);

        void onAutomationPageStop(boolean success);

        void onAutomationLoadError(String url, WebRequestError error);

        void onAutomationLocationChange(String url);

        void onAutomationCanGoBack(boolean canGoBack);

        void onAutomationSessionState(GeckoSession.SessionState state);
    }

    /**
     * Routes runtime messages from the extension to the bridge registered for the message's tab id.
     */
    public static final class NativeMessageRouter implements WebExtension.MessageDelegate {
        private static final NativeMessageRouter INSTANCE = new NativeMessageRouter();

        private NativeMessageRouter() {
        }

        public static NativeMessageRouter getInstance() {
            return INSTANCE;
        }

        @Override
        public GeckoResult<Object> onMessage(
                String nativeApp,
                Object message,
                WebExtension.MessageSender sender) {
            if (!(message instanceof JSONObject)) {
                return GeckoResult.fromValue(null);
            }
            final JSONObject json = (JSONObject) message;
            // A missing tabId becomes -1, which matches no entry because onMessage only registers
            // ids of zero or more.
            final int tabId = json.optInt("tabId", -1);
            final GeckoJavaScriptBridge bridge;
            synchronized (BRIDGES_BY_TAB_ID) {
                WeakReference<GeckoJavaScriptBridge> reference = BRIDGES_BY_TAB_ID.get(tabId);
                bridge = reference == null ? null : reference.get();
                // A weak entry whose bridge has been collected is dropped here when a message for
                // it arrives.
                if (reference != null && bridge == null) {
                    BRIDGES_BY_TAB_ID.remove(tabId);
                }
            }
            if (bridge == null) {
                return GeckoResult.fromValue(null);
            }

            final String type = json.optString("type", "");
            if ("httpError".equals(type)) {
                // Both report types are posted onto the main looper rather than run on the calling
                // thread.
                bridge.mainHandler.post(() -> bridge.reportHttpError(json));
            } else if ("mainFrameResponse".equals(type)) {
                bridge.mainHandler.post(() -> bridge.reportMainFrameResponse(json));
            }
            // Unknown types and reports that were posted all resolve to null, so the extension
            // never gets a reply value.
            return GeckoResult.fromValue(null);
        }
    }

    /**
     * Weak references keep this static map from holding a bridge alive; every read and write
     * synchronizes on the map itself.
     */
    private static final Map<Integer, WeakReference<GeckoJavaScriptBridge>> BRIDGES_BY_TAB_ID =
            new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Evaluation and cookie ids are per bridge, turned into strings and used both as map keys and
     * as the id field the page echoes back.
     */
    private final AtomicInteger nextEvaluationId = new AtomicInteger(1);
    private final AtomicInteger nextCookieRequestId = new AtomicInteger(1);
    private final ZalnezoWebView webView;
    /**
     * Completed at most once, either by a scriptsReady reply for initialRegistrationId or by
     * failInitialRegistration; initialRegistrationCompleted guards both paths.
     */
    private final GeckoResult<Void> initialScriptsReady = new GeckoResult<>();
    /**
     * An id stays here until its evaluateResult arrives or the evaluations are failed; an id here
     * but no longer in queuedSources has been posted and is awaiting its reply.
     */
    private final Map<String, PendingEvaluation> pendingEvaluations = new HashMap<>();
    /**
     * Cookie callbacks keyed by request id; queuedCookieRequests holds the URL of each request not
     * yet posted, following the same pattern as the evaluation maps.
     */
    private final Map<String, MethodChannel.Result> pendingCookieRequests = new HashMap<>();
    private final Map<String, String> queuedSources = new HashMap<>();
    private final Map<String, String> queuedCookieRequests = new HashMap<>();
    /**
     * Cookies captured from main frame responses, keyed by the exact navigation URL string;
     * getCookies answers from here before asking the page, and entries are replaced by a later
     * response for the same URL and emptied only by dispose.
     */
    private final Map<String, List<Map<String, Object>>> responseCookiesByUrl = new HashMap<>();
    /**
     * Messages posted in insertion order once a port is open; the list is dropped on disconnect,
     * install failure and dispose, so those messages are not resent to a later page.
     */
    private final List<JSONObject> queuedUserScriptMessages = new ArrayList<>();
    /**
     * Results for non-initial register and unregister operations, keyed by operation id until a
     * scriptsReady or scriptsFailed reply with that id arrives.
     */
    private final Map<String, GeckoResult<Void>> pendingRegistrationResults = new HashMap<>();
    /**
     * Replaced by each non-initial operation, so it tracks only the newest one; until the first
     * such call it is the initial result.
     */
    private GeckoResult<Void> latestScriptsReady = initialScriptsReady;

    private WebExtension extension;
    private WebExtension.Port pagePort;
    /**
     * The ready message seen on the current port, kept so a delegate set later can be replayed the
     * same message; cleared whenever the port changes or disconnects.
     */
    private JSONObject automationReady;
    private String initialRegistrationId;
    private AutomationDelegate automationDelegate;
    private JSONObject viewportBootstrapState;
    /**
     * Null until setTextZoom is called, and sendTextZoom sends nothing while it is null; once set,
     * it is resent on every ready message.
     */
    private Integer textZoom;
    /**
     * Set while ensureBuiltIn is running; a second attach during that time returns without
     * attaching its session.
     */
    private boolean installing;
    private boolean initialRegistrationQueued;
    private boolean initialRegistrationCompleted;
    /**
     * Debounced by sendViewport, which removes any pending run and reschedules it 120 ms later, so
     * three state updates 50 ms apart deliver once, 120 ms after the last, carrying the last
     * state. It is queued with the user script messages, so it waits for a port but is dropped if
     * the port disconnects first. removeCallbacks matches by identity, so this must remain the
     * same Runnable instance.
     */
    final Runnable viewportBootstrapDelivery = () -> {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "viewportBootstrap");
            message.put("state", viewportBootstrapState);
            queuedUserScriptMessages.add(message);
            flushQueuedUserScriptMessages();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    };

    public static class PendingEvaluation {
        final ValueCallback<String> callback;

        public PendingEvaluation(ValueCallback<String> callback) {
            this.callback = callback;
        }
    }

    /**
     * A null or empty matches list leaves the matches key out of the serialized script.
     */
    public static class UserScriptRegistration {
        final String id;
        final String source;
        final UserScriptInjectionTime injectionTime;
        final List<String> matches;

        public UserScriptRegistration(
                String id,
                String source,
                UserScriptInjectionTime injectionTime,
                List<String> matches) {
            this.id = id;
            this.source = source;
            this.injectionTime = injectionTime;
            this.matches = matches;
        }
    }

    public static GeckoResult<WebExtension> ensureBuiltInExtension(GeckoRuntime runtime) {
        return runtime.getWebExtensionController().ensureBuiltIn(EXTENSION_LOCATION, EXTENSION_ID);
    }

    /**
     * Turns the registrations into a single registerScripts message; a script that fails to
     * serialize is logged and skipped while the rest are still sent.
     */
    private void enqueueUserScriptRegistration(
            List<UserScriptRegistration> registrations,
            boolean initial) {
        JSONArray scripts = new JSONArray();
        for (UserScriptRegistration registration : registrations) {
            try {
                JSONObject script = new JSONObject();
                script.put("id", registration.id);
                script.put("source", registration.source);
                script.put("runAt", injectionTimeToRunAt(registration.injectionTime));
                if (registration.matches != null && !registration.matches.isEmpty()) {
                    script.put("matches", new JSONArray(registration.matches));
                }
                scripts.put(script);
            } catch (JSONException error) {
                Log.e(LOG_TAG, "Error serializing user script registration", error);
            }
        }

        try {
            JSONObject message = new JSONObject();
            String operationId = String.valueOf(
                    NEXT_USER_SCRIPT_MESSAGE_ID.getAndIncrement());
            message.put("type", "registerScripts");
            message.put("id", operationId);
            message.put("initial", initial);
            message.put("scripts", scripts);
            // The initial operation is tracked through initialRegistrationId and
            // initialScriptsReady rather than pendingRegistrationResults; every other operation
            // gets its own result, which also becomes latestScriptsReady.
            if (initial) {
                initialRegistrationId = operationId;
            } else {
                GeckoResult<Void> operationResult = new GeckoResult<>();
                pendingRegistrationResults.put(operationId, operationResult);
                latestScriptsReady = operationResult;
            }
            // Queued and flushed at once, so the message goes out immediately when a port is open
            // and otherwise waits for onConnect.
            queuedUserScriptMessages.add(message);
            flushQueuedUserScriptMessages();
        } catch (JSONException error) {
            Log.e(LOG_TAG, "Error constructing registerScripts message", error);
            if (initial) {
                failInitialRegistration(error);
            }
        }
    }

    /**
     * Any value other than the two document start and end times maps to document_idle.
     */
    private static String injectionTimeToRunAt(UserScriptInjectionTime injectionTime) {
        switch (injectionTime) {
            case AT_DOCUMENT_START:
                return "document_start";
            case AT_DOCUMENT_END:
                return "document_end";
            default:
                return "document_idle";
        }
    }

    public void attach(GeckoSession session) {
        attach(session, null);
    }

    /**
     * Takes one of four paths: without a runtime the initial registration fails; with a cached
     * extension the session is attached at once; while an install is running the call returns;
     * otherwise the extension is installed and attached when loading finishes.
     */
    public void attach(GeckoSession session, Runnable onPortReady) {
        GeckoRuntime runtime = ZalnezoWebViewManager.geckoRuntime;
        if (runtime == null) {
            IllegalStateException error = new IllegalStateException(
                    "Gecko runtime is unavailable");
            Log.e(LOG_TAG, "Gecko runtime is unavailable", error);
            failInitialRegistration(error);
            return;
        }

        WebExtension installedExtension = extension;
        if (installedExtension != null) {
            attachLoadedExtension(session, installedExtension, onPortReady);
            return;
        }
        if (installing) {
            return;
        }
        installing = true;

        // On success onExtensionInstalled attaches the session given to this call; on failure
        // onInstallError fails all waiting work.
        ensureBuiltInExtension(runtime).accept(
                loadedExtension -> onExtensionInstalled(
                        session,
                        onPortReady,
                        loadedExtension),
                this::onInstallError);
    }

    /**
     * Lets a caller that already holds the loaded extension cache it and attach without an
     * install; no ready callback is run.
     */
    public void attachInstalledExtension(GeckoSession session, WebExtension installedExtension) {
        extension = installedExtension;
        attachLoadedExtension(session, installedExtension, null);
    }

    /**
     * Clears installing and caches the extension before posting the attach onto the main looper,
     * so the next attach takes the cached-extension path.
     */
    void onExtensionInstalled(
            GeckoSession session,
            Runnable onPortReady,
            WebExtension installedExtension) {
        installing = false;
        extension = installedExtension;
        mainHandler.post(() -> {
            attachLoadedExtension(session, installedExtension, onPortReady);
        });
    }

    /**
     * Registers the runtime router under NATIVE_APP, the plugin's cookie manager under its own
     * name when one exists, and this bridge as the session delegate, which is how a page port
     * reaches onConnect.
     */
    void attachLoadedExtension(
            GeckoSession session,
            WebExtension installedExtension,
            Runnable onPortReady) {
        installedExtension.setMessageDelegate(NativeMessageRouter.getInstance(), NATIVE_APP);
        if (webView.plugin != null && webView.plugin.myCookieManager != null) {
            installedExtension.setMessageDelegate(
                    webView.plugin.myCookieManager,
                    MyCookieManager.NATIVE_APP);
        }
        setSessionMessageDelegate(session, installedExtension, this);
        // Posted right after the delegates are set; it does not wait for onConnect, so pagePort
        // may still be null when it runs.
        if (onPortReady != null) {
            mainHandler.post(onPortReady);
        }
    }

    /**
     * Static so other delegates can be registered for the same extension and native app name on a
     * session.
     */
    public static void setSessionMessageDelegate(
            GeckoSession session,
            WebExtension installedExtension,
            WebExtension.MessageDelegate delegate) {
        session.getWebExtensionController().setMessageDelegate(
                installedExtension,
                delegate,
                NATIVE_APP);
    }

    /**
     * Fails waiting evaluations, the initial registration and the register or unregister
     * operations, and drops queued user script messages. installing is cleared, so a later attach
     * tries the install again.
     */
    void onInstallError(Throwable error) {
        installing = false;
        Log.e(LOG_TAG, "Error installing JavaScript bridge extension", error);
        failAllPending("JavaScript bridge extension install failed: " + error);
        failInitialRegistration(error);
        failAllRegistrationRequests(error);
        queuedUserScriptMessages.clear();
    }

    public GeckoJavaScriptBridge(ZalnezoWebView webView) {
        this.webView = webView;
    }

    /**
     * Adopts the new port as the only live page port, retiring a different previous one and
     * telling the automation delegate that the old port went away.
     */
    @Override
    public void onConnect(WebExtension.Port port) {
        WebExtension.Port previousPort = pagePort;
        if (previousPort != null && previousPort != port) {
            previousPort.setDelegate(RETIRED_PORT_DELEGATE);
            WebExtension.PortDelegate delegate = automationDelegate;
            if (delegate != null) {
                delegate.onDisconnect(pagePort);
            }
        }
        pagePort = port;
        pagePort.setDelegate(this);
        // A new page must send ready again before the automation delegate is given this port.
        automationReady = null;
        // User script messages go first so registrations reach the page before evaluations and
        // cookie requests queued alongside them.
        flushQueuedUserScriptMessages();
        flushQueuedEvaluations();
        flushQueuedCookieRequests();
    }

    /**
     * Ignores ports other than the current one. For the current port it fails waiting evaluations
     * with null, cookie requests with a cancelled error, the initial registration if still open
     * and every pending register or unregister operation, and drops queued user script messages.
     */
    @Override
    public void onDisconnect(WebExtension.Port port) {
        if (pagePort != port) {
            return;
        }
        pagePort = null;
        automationReady = null;
        WebExtension.PortDelegate delegate = automationDelegate;
        if (delegate != null) {
            delegate.onDisconnect(port);
        }
        failAllPending("Page navigated or port disconnected.");
        failAllCookieRequests("Page navigated or port disconnected.");
        IllegalStateException error =
                new IllegalStateException("WebExtension page port disconnected");
        if (!initialRegistrationCompleted) {
            failInitialRegistration(error);
        }
        failAllRegistrationRequests(error);
        queuedUserScriptMessages.clear();
    }

    // Registers this bridge for its tab id so that runtime messages can be routed back to it.
    @Override
    public GeckoResult<Object> onMessage(
            String nativeApp,
            Object message,
            WebExtension.MessageSender sender) {
        if (!(message instanceof JSONObject)) {
            return GeckoResult.fromValue(null);
        }
        JSONObject json = (JSONObject) message;
        if ("bridgeReady".equals(json.optString("type", ""))) {
            int tabId = json.optInt("tabId", -1);
            // Negative or missing tab ids are not registered; a later bridgeReady for the same tab
            // replaces the earlier entry.
            if (tabId >= 0) {
                synchronized (BRIDGES_BY_TAB_ID) {
                    BRIDGES_BY_TAB_ID.put(tabId, new WeakReference<>(this));
                }
            }
        }
        return GeckoResult.fromValue(null);
    }

    @Override
    public void onPortMessage(Object message, WebExtension.Port port) {
        if (!(message instanceof JSONObject)) {
            return;
        }
        JSONObject json = (JSONObject) message;
        String type = json.optString("type", "");
        // Messages from any port other than the current page port are dropped, including late ones
        // from a replaced port.
        if (port != pagePort) {
            return;
        }
        if ("viewport".equals(type)) {
            webView.receiveViewport(json.optJSONObject("payload"));
        } else if ("ready".equals(type)) {
            automationReady = json;
            AutomationDelegate delegate = automationDelegate;
            if (delegate != null) {
                delegate.onAutomationPort(port);
                delegate.onPortMessage(message, port);
            }
            webView.publishViewport();
            sendTextZoom();
            // setPageZoom throws IllegalArgumentException if the configured zoom is not finite or
            // not positive, which would stop the remaining steps of this branch.
            setPageZoom(webView.customSettings.pageZoom);
            flushQueuedEvaluations();
            flushQueuedCookieRequests();
        } else if ("automationResult".equals(type)
                || "diagnosticsCheckpoint".equals(type)) {
            WebExtension.PortDelegate delegate = automationDelegate;
            if (delegate != null) {
                delegate.onPortMessage(message, port);
            }
        } else if ("textZoomError".equals(type)
                || "pageZoomError".equals(type)) {
            Log.e(LOG_TAG, "Cannot apply " + type + ": " + json.optString("error"));
        } else if ("scriptsReady".equals(type) || "scriptsFailed".equals(type)) {
            handleRegistrationResult(json, "scriptsReady".equals(type));
        } else if ("httpError".equals(type)) {
            reportHttpError(json);
        } else if ("mainFrameResponse".equals(type)) {
            reportMainFrameResponse(json);
        } else if ("faviconChanged".equals(type)) {
            reportFaviconChanged(json);
        } else if ("cookiesResult".equals(type)) {
            reportCookiesResult(json);
        } else if ("handlerCall".equals(type)) {
            handleJavaScriptHandlerCall(json, port);
        } else if ("evaluateResult".equals(type)) {
            // A missing id, or an id already removed because it was failed or answered, is
            // ignored; a failed evaluation gives the callback null and a successful one gives the
            // JSON text from formatResult.
            String id = json.optString("id", null);
            if (id == null) {
                return;
            }
            PendingEvaluation evaluation = pendingEvaluations.remove(id);
            queuedSources.remove(id);
            if (evaluation == null) {
                return;
            }
            if (!json.optBoolean("success", false)) {
                evaluation.callback.onReceiveValue(null);
                return;
            }
            JSONObject result = json.optJSONObject("result");
            evaluation.callback.onReceiveValue(formatResult(result));
        }
    }

    /**
     * Completes the pending operation with the reply's id and, when that id is the initial one,
     * the initial result; a failure takes its text from the reply's error field or a fixed
     * default.
     */
    private void handleRegistrationResult(JSONObject message, boolean success) {
        String operationId = message.optString("id", null);
        if (success) {
            GeckoResult<Void> result = pendingRegistrationResults.remove(operationId);
            if (result != null) {
                result.complete(null);
            }
            // An initial registration that has already failed stays failed.
            if (initialRegistrationId != null
                    && initialRegistrationId.equals(operationId)
                    && !initialRegistrationCompleted) {
                initialRegistrationCompleted = true;
                initialScriptsReady.complete(null);
            }
            return;
        }
        IllegalStateException error = new IllegalStateException(
                message.optString(
                        "error",
                        "WebExtension content script registration failed"));
        Log.e(
                LOG_TAG,
                "WebExtension content script registration failed: " + operationId,
                error);
        GeckoResult<Void> result = pendingRegistrationResults.remove(operationId);
        if (result != null) {
            result.completeExceptionally(error);
        }
        // failInitialRegistration does nothing if the initial result is already completed.
        if (initialRegistrationId != null
                && initialRegistrationId.equals(operationId)) {
            failInitialRegistration(error);
        }
    }

    /**
     * Forwards a page handler call to the channel delegate and replies on the port that made the
     * call, not on whatever pagePort is later, so a reply reaches the page that asked.
     */
    private void handleJavaScriptHandlerCall(JSONObject message, WebExtension.Port port) {
        String callId = message.optString("id", "");
        String handlerName = message.optString("handlerName", "");
        // Without an id no reply could be matched by the page, so nothing is sent.
        if (callId.isEmpty()) {
            return;
        }
        if (handlerName.isEmpty() || webView.channelDelegate == null) {
            postHandlerResult(
                    port,
                    callId,
                    false,
                    null,
                    "JavaScript handler is unavailable.");
            return;
        }

        Map<String, Object> arguments = new HashMap<>();
        arguments.put("origin", message.optString("origin", ""));
        arguments.put("requestUrl", message.optString("requestUrl", ""));
        arguments.put("isMainFrame", message.optBoolean("isMainFrame", true));
        // args is passed on as the JSON string the page sent, defaulting to an empty array;
        // isMainFrame defaults to true.
        arguments.put("args", message.optString("args", "[]"));
        webView.channelDelegate.onCallJsHandler(
                handlerName,
                arguments,
                new WebViewChannelDelegate.CallJsHandlerCallback() {
                    @Override
                    public void defaultBehaviour(Object response) {
                        postHandlerResult(port, callId, true, response, null);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        // For code E1 and message bad the error text becomes "E1, bad"; a null
                        // message leaves just "E1".
                        String failure = code + (message == null ? "" : ", " + message);
                        postHandlerResult(port, callId, false, null, failure);
                    }

                    @Override
                    public void notImplemented() {
                        postHandlerResult(
                                port,
                                callId,
                                false,
                                null,
                                "JavaScript handler is not implemented.");
                    }
                });
    }

    /**
     * A success carries the wrapped result, or JSONObject.NULL for null; a failure carries the
     * error text or a fixed fallback. Serialization errors are only logged, so the page gets no
     * reply in that case.
     */
    private void postHandlerResult(
            WebExtension.Port port,
            String callId,
            boolean success,
            Object resultValue,
            String error) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "handlerResult");
            message.put("id", callId);
            message.put("success", success);
            if (success) {
                message.put(
                        "result",
                        resultValue == null ? JSONObject.NULL : JSONObject.wrap(resultValue));
            } else {
                message.put("error",
                        error == null ? "JavaScript handler failed." : error);
            }
            port.postMessage(message);
        } catch (JSONException jsonError) {
            Log.e(LOG_TAG,
                    "Error serializing JavaScript handler result",
                    jsonError);
        }
    }

    /**
     * Records the callback and source under a fresh id, then posts at once when a port is open;
     * otherwise it is sent by onConnect or the next ready.
     */
    public void evaluateJavascript(String source, ValueCallback<String> callback) {
        String id = String.valueOf(nextEvaluationId.getAndIncrement());
        pendingEvaluations.put(id, new PendingEvaluation(callback));
        queuedSources.put(id, source);
        flushQueuedEvaluations();
    }

    /**
     * A URL seen in a main frame response is answered synchronously from the cache; any other URL
     * becomes a getCookies request answered through reportCookiesResult.
     */
    public void getCookies(String url, MethodChannel.Result callback) {
        List<Map<String, Object>> cookies = responseCookiesByUrl.get(url);
        if (cookies != null) {
            callback.success(cookies);
            return;
        }

        String id = String.valueOf(nextCookieRequestId.getAndIncrement());
        pendingCookieRequests.put(id, callback);
        queuedCookieRequests.put(id, url);
        flushQueuedCookieRequests();
    }

    public void sendViewport(JSONObject value) {
        // Only state payloads update the bootstrap state and restart its 120 ms delay; every
        // payload is also posted directly when a port is open.
        if ("state".equals(value.optString("type"))) {
            viewportBootstrapState = value.optJSONObject("state");
            // Uses the WebView's handler rather than mainHandler, because dispose cancels the
            // delivery on that same handler.
            webView.mainLooperHandler.removeCallbacks(viewportBootstrapDelivery);
            webView.mainLooperHandler.postDelayed(viewportBootstrapDelivery, 120L);
        }
        if (pagePort == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", "viewport");
            message.put("payload", value);
            pagePort.postMessage(message);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    public GeckoResult<Void> initialScriptsReady() {
        return initialScriptsReady;
    }

    public GeckoResult<Void> latestScriptsReady() {
        return latestScriptsReady;
    }

    /**
     * A second call sends nothing and fails the initial result, which is a no-op if it has already
     * completed.
     */
    public void registerInitialUserScripts(List<UserScriptRegistration> registrations) {
        if (initialRegistrationQueued) {
            IllegalStateException error = new IllegalStateException(
                    "Initial user scripts can only be configured once per WebView");
            Log.e(LOG_TAG, "Initial user scripts were configured more than once", error);
            failInitialRegistration(error);
            return;
        }
        initialRegistrationQueued = true;
        enqueueUserScriptRegistration(registrations, true);
    }

    public void registerUserScripts(List<UserScriptRegistration> registrations) {
        enqueueUserScriptRegistration(registrations, false);
    }

    /**
     * Goes through the same queue and id scheme as a registration; its result completes when the
     * page replies scriptsReady or scriptsFailed with this operation id.
     */
    public void unregisterUserScripts(List<String> ids) {
        try {
            JSONObject message = new JSONObject();
            String operationId = String.valueOf(
                    NEXT_USER_SCRIPT_MESSAGE_ID.getAndIncrement());
            message.put("type", "unregisterScripts");
            message.put("id", operationId);
            message.put("ids", new JSONArray(ids));
            GeckoResult<Void> operationResult = new GeckoResult<>();
            pendingRegistrationResults.put(operationId, operationResult);
            latestScriptsReady = operationResult;
            queuedUserScriptMessages.add(message);
            flushQueuedUserScriptMessages();
        } catch (JSONException error) {
            Log.e(LOG_TAG, "Error constructing unregisterScripts message", error);
        }
    }

    /**
     * Same pipeline as unregisterUserScripts, but the message names no ids.
     */
    public void unregisterAllUserScripts() {
        try {
            JSONObject message = new JSONObject();
            String operationId = String.valueOf(
                    NEXT_USER_SCRIPT_MESSAGE_ID.getAndIncrement());
            message.put("type", "unregisterAll");
            message.put("id", operationId);
            GeckoResult<Void> operationResult = new GeckoResult<>();
            pendingRegistrationResults.put(operationId, operationResult);
            latestScriptsReady = operationResult;
            queuedUserScriptMessages.add(message);
            flushQueuedUserScriptMessages();
        } catch (JSONException error) {
            Log.e(LOG_TAG, "Error constructing unregisterAll message", error);
        }
    }

    public void setTextZoom(int pageZoomPercent) {
        // Values below one are raised to one, so 0 or -20 both send 1; the value is kept so each
        // ready message can resend it.
        textZoom = Math.max(1, pageZoomPercent);
        sendTextZoom();
    }

    private void sendTextZoom() {
        if (pagePort == null || textZoom == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", "textZoom");
            message.put("value", textZoom);
            pagePort.postMessage(message);
        } catch (JSONException error) {
            Log.e(LOG_TAG, "Cannot send text zoom", error);
        }
    }

    public void setPageZoom(double zoom) {
        // Checked before the port test, so a bad value throws even with no page connected; the
        // value is not stored, and ready resends the one from customSettings instead.
        if (!Double.isFinite(zoom) || zoom <= 0) {
            throw new IllegalArgumentException("Page zoom must be finite and positive");
        }
        if (pagePort == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", "pageZoom");
            message.put("value", zoom);
            pagePort.postMessage(message);
        } catch (JSONException error) {
            Log.e(LOG_TAG, "Cannot send page zoom", error);
        }
    }

    /**
     * When the current port has already reported ready, the new delegate is handed that port and
     * the stored ready message at once so it can catch up.
     */
    public void setAutomationDelegate(AutomationDelegate delegate) {
        automationDelegate = delegate;
        if (pagePort != null && automationReady != null) {
            delegate.onAutomationPort(pagePort);
            delegate.onPortMessage(automationReady, pagePort);
        }
    }

    public void clearAutomationDelegate(AutomationDelegate delegate) {
        // Clears only when the same delegate is passed, so a newer delegate is not removed by an
        // older owner.
        if (automationDelegate == delegate) {
            automationDelegate = null;
        }
    }

    /**
     * This and the following onAutomation methods forward a navigation event to the automation
     * delegate and do nothing when none is set.
     */
    public void onAutomationCanGoBack(boolean canGoBack) {
        AutomationDelegate delegate = automationDelegate;
        if (delegate != null) {
            delegate.onAutomationCanGoBack(canGoBack);
        }
    }

    public void onAutomationLoadError(String url, WebRequestError error) {
        AutomationDelegate delegate = automationDelegate;
        if (delegate != null) {
            delegate.onAutomationLoadError(url, error);
        }
    }

    public void onAutomationLocationChange(String url) {
        AutomationDelegate delegate = automationDelegate;
        if (delegate != null) {
            delegate.onAutomationLocationChange(url);
        }
    }

    public void onAutomationPageStart(String url) {
        AutomationDelegate delegate = automationDelegate;
        if (delegate != null) {
            delegate.onAutomationPageStart(url);
        }
    }

    public void onAutomationPageStop(boolean success) {
        AutomationDelegate delegate = automationDelegate;
        if (delegate != null) {
            delegate.onAutomationPageStop(success);
        }
    }

    public void onAutomationSessionState(GeckoSession.SessionState state) {
        AutomationDelegate delegate = automationDelegate;
        if (delegate != null) {
            delegate.onAutomationSessionState(state);
        }
    }

    /**
     * Retires the port without going through onDisconnect, so the automation delegate gets no
     * disconnect call, then fails all waiting work, clears the cookie cache and tab routes, and
     * drops the extension so a later attach loads it again.
     */
    public void dispose() {
        webView.mainLooperHandler.removeCallbacks(viewportBootstrapDelivery);
        WebExtension.Port disposedPort = pagePort;
        if (disposedPort != null) {
            disposedPort.setDelegate(RETIRED_PORT_DELEGATE);
            pagePort = null;
        }
        IllegalStateException error = new IllegalStateException("JavaScript bridge disposed");
        failInitialRegistration(error);
        failAllPending("JavaScript bridge disposed");
        failAllCookieRequests("JavaScript bridge disposed");
        failAllRegistrationRequests(new IllegalStateException("JavaScript bridge disposed"));
        queuedUserScriptMessages.clear();
        responseCookiesByUrl.clear();
        // Remove the routes to this bridge and any routes whose bridge has been collected.
        synchronized (BRIDGES_BY_TAB_ID) {
            Iterator<Map.Entry<Integer, WeakReference<GeckoJavaScriptBridge>>> entries =
                    BRIDGES_BY_TAB_ID.entrySet().iterator();
            while (entries.hasNext()) {
                GeckoJavaScriptBridge value = entries.next().getValue().get();
                if (value == null || value == this) {
                    entries.remove();
                }
            }
        }
        extension = null;
    }

    /**
     * Reports only status codes of 400 or more; a missing statusCode reads as 0 and is ignored.
     * Header entries without a name are skipped and a repeated name keeps its last value.
     */
    void reportHttpError(JSONObject message) {
        if (webView.channelDelegate == null) {
            return;
        }
        String url = message.optString("url", "about:blank");
        int statusCode = message.optInt("statusCode", 0);
        if (statusCode < 400) {
            return;
        }
        Map<String, String> headers = new HashMap<>();
        JSONArray headerValues = message.optJSONArray("responseHeaders");
        if (headerValues != null) {
            for (int index = 0; index < headerValues.length(); index++) {
                JSONObject header = headerValues.optJSONObject(index);
                if (header == null) {
                    continue;
                }
                String name = header.optString("name", "");
                if (!name.isEmpty()) {
                    headers.put(name, header.optString("value", ""));
                }
            }
        }
        String mimeType = null;
        String encoding = null;
        // Uses the first content-type entry found in map order; "text/html; charset=UTF-8" yields
        // mime type text/html and encoding UTF-8.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (!"content-type".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            String[] contentType = header.getValue().split(";");
            if (contentType.length > 0 && !contentType[0].trim().isEmpty()) {
                mimeType = contentType[0].trim();
            }
            for (int index = 1; index < contentType.length; index++) {
                String parameter = contentType[index].trim();
                if (parameter.toLowerCase().startsWith("charset=")) {
                    encoding = parameter.substring(8).trim();
                    break;
                }
            }
            break;
        }
        String responseReason = null;
        String statusLine = message.optString("statusLine", "").trim();
        String statusCodeValue = String.valueOf(statusCode);
        // The reason is the text after the first occurrence of the code: for status line "HTTP/1.1
        // 404 Not Found" and code 404, indexOf gives 9, the substring from 12 trims to "Not
        // Found"; a line without the code leaves the reason null.
        int reasonStart = statusLine.indexOf(statusCodeValue);
        if (reasonStart >= 0) {
            String reason = statusLine.substring(reasonStart + statusCodeValue.length()).trim();
            if (!reason.isEmpty()) {
                responseReason = reason;
            }
        }
        WebResourceRequestExt request = new WebResourceRequestExt(
                url,
                null,
                false,
                false,
                true,
                message.optString("method", "GET"));
        WebResourceResponseExt response = new WebResourceResponseExt(
                mimeType,
                encoding,
                statusCode,
                responseReason,
                headers,
                null);
        webView.channelDelegate.onReceivedHttpError(request, response);
    }

    private void reportFaviconChanged(JSONObject message) {
        if (webView.channelDelegate == null) {
            return;
        }
        // A blank favicon URL is not reported.
        String faviconUrl = message.optString("url", "").trim();
        if (!faviconUrl.isEmpty()) {
            webView.channelDelegate.onFaviconChanged(faviconUrl);
        }
    }

    /**
     * Caches the response cookies for the navigation URL, tells the progress delegate whether the
     * load counts as a download, and for a PDF with a channel delegate and non-blank URL sends a
     * navigation response to Flutter.
     */
    void reportMainFrameResponse(JSONObject message) {
        ZalnezoWebViewProgressDelegate progressDelegate = webView.getProgressDelegate();
        String navigationUrl = message.optString("url", null);
        String mimeType = message.optString("mimeType", "").trim();
        // Compared without case, so Application/PDF also counts as a PDF and is treated as a
        // download.
        boolean isPdf = "application/pdf".equalsIgnoreCase(mimeType);
        JSONArray cookieValues = message.optJSONArray("cookies");
        if (navigationUrl != null && cookieValues != null) {
            List<Map<String, Object>> cookies = new ArrayList<>();
            for (int index = 0; index < cookieValues.length(); index++) {
                JSONObject cookie = cookieValues.optJSONObject(index);
                if (cookie == null) {
                    continue;
                }
                Map<String, Object> value = new HashMap<>();
                value.put("name", cookie.optString("name", ""));
                value.put("value", cookie.optString("value", ""));
                Long expiresDate =
                        cookie.isNull("expiresDate") ? null : cookie.optLong("expiresDate");
                value.put("expiresDate", expiresDate);
                value.put("isSessionOnly", cookie.optBoolean("isSessionOnly"));
                value.put("domain", cookie.optString("domain", null));
                value.put("sameSite", cookie.optString("sameSite", null));
                value.put("isSecure", cookie.optBoolean("isSecure"));
                value.put("isHttpOnly", cookie.optBoolean("isHttpOnly"));
                value.put("path", cookie.optString("path", null));
                cookies.add(value);
            }
            responseCookiesByUrl.put(navigationUrl, cookies);
        }
        if (progressDelegate != null) {
            progressDelegate.onMainFrameResponse(
                    navigationUrl,
                    message.optBoolean("isDownload", false) || isPdf);
        }
        if (!isPdf || webView.channelDelegate == null || navigationUrl == null
                || navigationUrl.trim().isEmpty()) {
            return;
        }

        Map<String, String> headers = new HashMap<>();
        JSONArray headerValues = message.optJSONArray("responseHeaders");
        if (headerValues != null) {
            for (int index = 0; index < headerValues.length(); index++) {
                JSONObject header = headerValues.optJSONObject(index);
                if (header == null) {
                    continue;
                }
                String name = header.optString("name", "");
                if (!name.isEmpty()) {
                    headers.put(name, header.optString("value", ""));
                }
            }
        }

        // Stays -1 when there is no content-length header or its value does not parse, so "abc"
        // gives -1.
        long expectedContentLength = -1;
        // Left empty when there is no content-disposition header, and then the file name is
        // guessed from the URL and mime type.
        String contentDisposition = "";
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("content-disposition".equalsIgnoreCase(header.getKey())) {
                contentDisposition = header.getValue();
                continue;
            }
            if (!"content-length".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            try {
                expectedContentLength = Long.parseLong(header.getValue());
            } catch (NumberFormatException ignored) {
                expectedContentLength = -1;
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("expectedContentLength", expectedContentLength);
        response.put("headers", headers);
        response.put("mimeType", mimeType);
        response.put("statusCode", message.optInt("statusCode", 0));
        response.put("suggestedFilename",
                URLUtil.guessFileName(navigationUrl, contentDisposition, mimeType));
        response.put("textEncodingName", null);
        response.put("url", navigationUrl);

        Map<String, Object> navigationResponse = new HashMap<>();
        navigationResponse.put("canShowMIMEType", true);
        navigationResponse.put("isForMainFrame", true);
        navigationResponse.put("response", response);
        webView.channelDelegate.onNavigationResponse(navigationResponse);
    }

    /**
     * Removes the id from both maps so a late duplicate reply is ignored; a failure calls error
     * with cookie_request_failed and the page's text. Results received here are not added to the
     * URL cache.
     */
    private void reportCookiesResult(JSONObject message) {
        String requestId = message.optString("id", null);
        if (requestId == null) {
            return;
        }
        MethodChannel.Result callback = pendingCookieRequests.remove(requestId);
        queuedCookieRequests.remove(requestId);
        if (callback == null) {
            return;
        }
        if (!message.optBoolean("success", false)) {
            callback.error(
                    "cookie_request_failed",
                    message.optString("error", null),
                    null);
            return;
        }

        JSONArray values = message.optJSONArray("cookies");
        List<Map<String, Object>> cookies = new ArrayList<>();
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                JSONObject value = values.optJSONObject(index);
                if (value == null) {
                    continue;
                }
                Map<String, Object> cookie = new HashMap<>();
                cookie.put("name", value.optString("name", ""));
                cookie.put("value", value.optString("value", ""));
                cookie.put(
                        "expiresDate",
                        value.has("expiresDate") && !value.isNull("expiresDate")
                                ? value.optLong("expiresDate")
                                : null);
                cookie.put("isSessionOnly", value.optBoolean("isSessionOnly"));
                cookie.put("domain", value.optString("domain", null));
                cookie.put("sameSite", value.optString("sameSite", null));
                cookie.put("isSecure", value.optBoolean("isSecure"));
                cookie.put("isHttpOnly", value.optBoolean("isHttpOnly"));
                cookie.put("path", value.optString("path", null));
                cookies.add(cookie);
            }
        }
        callback.success(cookies);
    }

    /**
     * Iterates a copy because entries are removed while looping; posted ids leave queuedSources
     * but stay in pendingEvaluations until their reply. Iteration follows HashMap order, not id
     * order.
     */
    private void flushQueuedEvaluations() {
        if (pagePort == null) return;

        Map<String, String> pending = new HashMap<>(queuedSources);
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            try {
                JSONObject source = new JSONObject();
                source.put("type", "evaluate");
                source.put("id", entry.getKey());
                source.put("source", entry.getValue());
                pagePort.postMessage(source);
                queuedSources.remove(entry.getKey());
            } catch (JSONException error) {
                // A source that cannot be serialized is answered with null at once instead of
                // staying queued.
                PendingEvaluation evaluation = pendingEvaluations.remove(entry.getKey());
                queuedSources.remove(entry.getKey());
                if (evaluation != null) {
                    evaluation.callback.onReceiveValue(null);
                }
            }
        }
    }

    /**
     * Posts a copy of the queue in order and clears it only after all messages are sent.
     */
    private void flushQueuedUserScriptMessages() {
        if (pagePort == null || queuedUserScriptMessages.isEmpty()) {
            return;
        }
        List<JSONObject> messages = new ArrayList<>(queuedUserScriptMessages);
        for (JSONObject message : messages) {
            pagePort.postMessage(message);
        }
        queuedUserScriptMessages.clear();
    }

    /**
     * Mirrors flushQueuedEvaluations; a request that cannot be serialized fails its callback with
     * cookie_request_failed.
     */
    private void flushQueuedCookieRequests() {
        if (pagePort == null) {
            return;
        }

        Map<String, String> pending = new HashMap<>(queuedCookieRequests);
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            try {
                JSONObject request = new JSONObject();
                request.put("type", "getCookies");
                request.put("id", entry.getKey());
                request.put("url", entry.getValue());
                pagePort.postMessage(request);
                queuedCookieRequests.remove(entry.getKey());
            } catch (JSONException error) {
                MethodChannel.Result callback = pendingCookieRequests.remove(entry.getKey());
                queuedCookieRequests.remove(entry.getKey());
                if (callback != null) {
                    callback.error(
                            "cookie_request_failed",
                            error.getMessage(),
                            null);
                }
            }
        }
    }

    /**
     * Returns "null" for a missing result, an undefined type or a null value; otherwise the value
     * is wrapped in a one-element array, serialized and the brackets removed, so string hi becomes
     * "hi" with its quotes, 42 becomes 42 and an object becomes its JSON text.
     */
    private String formatResult(JSONObject result) {
        if (result == null) {
            return "null";
        }
        String type = result.optString("type", "json");
        if ("undefined".equals(type)) {
            return "null";
        }
        Object value = result.opt("value");
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        JSONArray wrapped = new JSONArray();
        wrapped.put(value);
        String serialized = wrapped.toString();
        return serialized.substring(1, serialized.length() - 1);
    }

    /**
     * Each waiting callback gets null and both evaluation maps are cleared, so a late
     * evaluateResult for one of these ids is ignored.
     */
    private void failAllPending(String message) {
        if (!pendingEvaluations.isEmpty()) {
            Log.w(LOG_TAG, message);
        }
        for (PendingEvaluation evaluation : pendingEvaluations.values()) {
            evaluation.callback.onReceiveValue(null);
        }
        pendingEvaluations.clear();
        queuedSources.clear();
    }

    /**
     * Uses cookie_request_cancelled, distinct from the cookie_request_failed code used when the
     * page reports a failure.
     */
    private void failAllCookieRequests(String message) {
        if (!pendingCookieRequests.isEmpty()) {
            Log.w(LOG_TAG, message);
        }
        for (MethodChannel.Result callback : pendingCookieRequests.values()) {
            callback.error(
                    "cookie_request_cancelled",
                    message,
                    null);
        }
        pendingCookieRequests.clear();
        queuedCookieRequests.clear();
    }

    /**
     * latestScriptsReady also fails if it was among these operations; when it is still the initial
     * result it is left to failInitialRegistration.
     */
    private void failAllRegistrationRequests(Throwable error) {
        for (GeckoResult<Void> operation : pendingRegistrationResults.values()) {
            operation.completeExceptionally(error);
        }
        pendingRegistrationResults.clear();
    }

    /**
     * The flag is set before completing, so repeated failures and a later scriptsReady for the
     * initial id leave the result as it first settled.
     */
    private void failInitialRegistration(Throwable error) {
        if (initialRegistrationCompleted) {
            return;
        }
        initialRegistrationCompleted = true;
        Log.e(LOG_TAG, "Initial user script registration failed", error);
        initialScriptsReady.completeExceptionally(error);
    }
}
