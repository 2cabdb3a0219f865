/*
 * Connects one native web view to Dart over a method channel named by its view id. Dart's calls
 * arrive in onMethodCall and are dispatched by method name to the view or its
 * GeckoJavaScriptBridge, answered at once, through NavigationChannelResult, or later by the bridge
 * or view. The view's events go out through invoke, and those that wait for Dart's decision carry
 * a BaseCallbackResultImpl subclass that decodes the answer and picks between the default
 * behaviour and the caller's handling. dispose clears the screenshot API, unregisters the handler
 * and nulls the channel and view, after which events are dropped.
 */
package com.zalnezo.webview.android.geckoview.webview;

import androidx.annotation.NonNull;

import com.zalnezo.webview.android.geckoview.WebViewScreenshot;
import com.zalnezo.webview.android.geckoview.types.ChannelDelegateImpl;
import com.zalnezo.webview.android.geckoview.types.GeolocationPermissionShowPromptResponse;
import com.zalnezo.webview.android.geckoview.types.JsAlertResponse;
import com.zalnezo.webview.android.geckoview.types.JsConfirmResponse;
import com.zalnezo.webview.android.geckoview.types.JsPromptResponse;
import com.zalnezo.webview.android.geckoview.types.PermissionResponse;
import com.zalnezo.webview.android.geckoview.types.URLRequest;
import com.zalnezo.webview.android.geckoview.types.UserScript;
import com.zalnezo.webview.android.geckoview.types.WebResourceRequestExt;
import com.zalnezo.webview.android.geckoview.types.WebResourceResponseExt;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.GeckoJavaScriptBridge;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.ZalnezoWebView;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.ZalnezoWebViewCallbacks;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * One web view's channel with Dart, com.zalnezo/zalnezo_webview_gecko_<id>: Dart calls the view's
 * operations on it, and the view's delegates and page bridge report to Dart on it. The view's
 * screenshot API is served under the same id.
 */
public class WebViewChannelDelegate extends ChannelDelegateImpl {
    public static final String METHOD_CHANNEL_NAME_PREFIX = "com.zalnezo/zalnezo_webview_gecko_";
    static final String LOG_TAG = "WebViewChannelDelegate";

    private ZalnezoWebView webView;
    /**
     * Kept apart from the superclass's channel so invoke can test for null; dispose clears it, and
     * events sent afterwards go nowhere.
     */
    private MethodChannel channel;
    private final BinaryMessenger messenger;
    /**
     * The view id as text, used both in the channel name and as the screenshot API's id; view id 3
     * gives channel com.zalnezo/zalnezo_webview_gecko_3 and screenshot id "3".
     */
    private final String id;

    public WebViewChannelDelegate(ZalnezoWebView webView, BinaryMessenger messenger, Object id) {
        // The channel is made once here and handed to the private constructor, so the superclass
        // and this class hold the same channel.
        this(webView, messenger, String.valueOf(id), new MethodChannel(messenger, METHOD_CHANNEL_NAME_PREFIX + id));
    }

    private WebViewChannelDelegate(ZalnezoWebView webView, BinaryMessenger messenger, String id, MethodChannel channel) {
        super(channel);
        this.channel = channel;
        this.webView = webView;
        this.messenger = messenger;
        this.id = id;
        // The screenshot API is served under the same id through ZalnezoWebViewCallbacks for this
        // view; dispose calls setUp again with null to clear it.
        WebViewScreenshot.WebViewScreenshotHostApi.setUp(messenger, id, new ZalnezoWebViewCallbacks(webView));
    }

    public static void replyError(MethodChannel.Result result, Throwable error) {
        // The error code is the LOG_TAG text, the message is the throwable's message, and no
        // details are sent.
        result.error(LOG_TAG, error.getMessage(), null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Calls reach this handler only while it is registered, and dispose unregisters it before
        // clearing webView.
        ZalnezoWebView view = webView;
        // The bridge is fetched for every call, even those that only use the view.
        GeckoJavaScriptBridge bridge = view.getJavaScriptBridge();
        switch (call.method) {
            case "loadUrl":
                // The navigation calls pass the view's return value to
                // NavigationChannelResult.reply, which answers Dart on this result.
                NavigationChannelResult.reply(result, view.loadUrl(call.argument("url")));
                break;
            case "loadRequest":
                NavigationChannelResult.reply(result, view.loadRequest(URLRequest.fromMap(call.argument("urlRequest"))));
                break;
            case "loadData":
                // The whole argument map is copied and given to the view, so loadData reads its
                // own keys from it.
                NavigationChannelResult.reply(result, view.loadData(new HashMap<>((Map<String, Object>) call.arguments)));
                break;
            case "reload":
                NavigationChannelResult.reply(result, view.reload());
                break;
            case "goBack":
                NavigationChannelResult.reply(result, view.goBack());
                break;
            case "goForward":
                NavigationChannelResult.reply(result, view.goForward());
                break;
            case "stopLoading":
                view.stopLoading();
                // stopLoading always answers true once the view call returns.
                result.success(true);
                break;
            case "canGoBack":
                result.success(view.canGoBack());
                break;
            case "getUrl":
                result.success(view.getUrl());
                break;
            case "getSettings":
                result.success(view.customSettings.getRealSettings(view));
                break;
            case "evaluateJavascript":
                // The answer is whatever the bridge passes to the callback, sent as a success.
                bridge.evaluateJavascript(call.argument("source"), result::success);
                break;
            case "getCookies":
                // The result itself goes to the bridge, which answers Dart when the cookies are
                // read.
                bridge.getCookies(call.argument("url"), result);
                break;
            case "registerUserScripts": {
                List<UserScript> scripts = new ArrayList<>();
                // Each script map from Dart becomes a UserScript, and the list is turned into
                // registrations for the bridge.
                for (Map<String, Object> map : (List<Map<String, Object>>) call.argument("userScripts")) {
                    scripts.add(UserScript.fromMap(map));
                }
                bridge.registerUserScripts(ZalnezoWebView.registrations(scripts));
                // The three script calls answer only once the bridge's latest script update
                // settles, not when registration is issued.
                replyWhenScriptsReady(bridge, result);
                break;
            }
            case "unregisterUserScripts":
                bridge.unregisterUserScripts(call.argument("ids"));
                replyWhenScriptsReady(bridge, result);
                break;
            case "unregisterAllUserScripts":
                bridge.unregisterAllUserScripts();
                replyWhenScriptsReady(bridge, result);
                break;
            case "setTextZoom":
                // The text zoom is passed to the bridge as Dart sent it, and the call answers
                // true.
                bridge.setTextZoom(call.argument("textZoom"));
                result.success(true);
                break;
            case "setPageZoom":
                try {
                    // Any Dart number, int or double, is accepted and widened to double; an
                    // IllegalArgumentException from the bridge becomes an error answer, while
                    // other exceptions are not caught here.
                    bridge.setPageZoom(((Number) call.argument("zoom")).doubleValue());
                    result.success(true);
                } catch (IllegalArgumentException error) {
                    replyError(result, error);
                }
                break;
            case "sendViewport":
                // The viewport map is wrapped in a JSONObject before it reaches the view.
                view.sendViewport(new JSONObject((Map<String, Object>) call.argument("viewport")));
                result.success(true);
                break;
            case "createSceneSnapshot":
                result.success(view.createSceneSnapshot());
                break;
            case "captureSceneSnapshot":
                // The view receives the result and answers Dart itself once the capture is done.
                view.captureSceneSnapshot(result);
                break;
            case "sampleEdgeColor":
                // Missing insets count as 0, and the sampled colour comes back through the
                // callback as a success.
                view.sampleEdgeColor(inset(call, "top"), inset(call, "right"), inset(call, "bottom"), inset(call, "left"),
                        result::success);
                break;
            case "releaseSceneSnapshot":
                view.releaseSceneSnapshot();
                result.success(true);
                break;
            default:
                // A method not listed answers notImplemented, as the base handler does.
                result.notImplemented();
        }
    }

    /** An inset in logical pixels; none is 0. */
    private static float inset(MethodCall call, String name) {
        // Dart may send an int or a double; top 12 gives 12.0f and a missing top gives 0.
        Number value = call.argument(name);
        return value == null ? 0 : value.floatValue();
    }

    /** Answers null once the page has the scripts, or the registration's error. */
    @SuppressWarnings("unchecked")
    private static void replyWhenScriptsReady(GeckoJavaScriptBridge bridge, MethodChannel.Result result) {
        // Both outcomes of the bridge's latest script update go to a GeckoResultDispatcher on the
        // same Dart result, one built with 0 and one with 1.
        bridge.latestScriptsReady().accept(new GeckoResultDispatcher(result, 0), new GeckoResultDispatcher(result, 1));
    }

    private void invoke(String method, Object arguments, MethodChannel.Result callback) {
        // Events raised after dispose are dropped without error, and a null callback means Dart's
        // answer is ignored.
        if (channel != null) {
            channel.invokeMethod(method, arguments, callback);
        }
    }

    /**
     * Expects an even count with String keys at even positions; args("url", u, "progress", 5)
     * gives {url: u, progress: 5}.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public void onLoadStart(String url) {
        invoke("onLoadStart", args("url", url), null);
    }

    public void onProgressChanged(int progress) {
        invoke("onProgressChanged", args("progress", progress), null);
    }

    public void onLoadStop(String url) {
        invoke("onLoadStop", args("url", url), null);
    }

    public void onReceivedError(String url, int code, String description) {
        // The failed url becomes a GET request map with null headers and body, and the code and
        // description go under error as type and description.
        invoke("onReceivedError", args("request", new URLRequest(url, "GET", null, null).toMap(),
                "error", args("type", code, "description", description)), null);
    }

    public void onReceivedHttpError(WebResourceRequestExt request, WebResourceResponseExt errorResponse) {
        invoke("onReceivedHttpError", args("request", request.toMap(), "errorResponse", errorResponse.toMap()), null);
    }

    public void onFaviconChanged(String url) {
        invoke("onFaviconChanged", args("url", url), null);
    }

    public void onNavigationResponse(Map<String, Object> navigationResponse) {
        // The map built by the caller is sent unchanged as the call's arguments.
        invoke("onNavigationResponse", navigationResponse, null);
    }

    public void onCreateWindow(Map<String, Object> createWindowAction) {
        invoke("onCreateWindow", createWindowAction, null);
    }

    /**
     * The viewport travels as the string given, under the single key viewport.
     */
    public void onViewportChanged(String viewport) {
        invoke("onViewportChanged", args("viewport", viewport), null);
    }

    public void onJsAlert(String url, String message, Boolean isMainFrame, JsAlertCallback callback) {
        // The callback decodes Dart's answer and decides whether the alert's default behaviour
        // runs.
        invoke("onJsAlert", args("url", url, "message", message, "isMainFrame", isMainFrame), callback);
    }

    public void onJsConfirm(String url, String message, Boolean isMainFrame, JsConfirmCallback callback) {
        // Dart's answer reaches the callback, which decodes it into a JsConfirmResponse before
        // deciding.
        invoke("onJsConfirm", args("url", url, "message", message, "isMainFrame", isMainFrame), callback);
    }

    public void onJsPrompt(String url, String message, String defaultValue, Boolean isMainFrame,
            JsPromptCallback callback) {
        // defaultValue is sent so Dart can show the page's suggested text; the callback decodes
        // the answer into a JsPromptResponse.
        invoke("onJsPrompt", args("url", url, "message", message, "defaultValue", defaultValue,
                "isMainFrame", isMainFrame), callback);
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsShowPromptCallback callback) {
        // Only the origin is sent; the callback decodes Dart's allow answer.
        invoke("onGeolocationPermissionsShowPrompt", args("origin", origin), callback);
    }

    public void onPermissionRequest(String origin, List<String> resources, Object frame,
            PermissionRequestCallback callback) {
        // The frame is passed as given; the callback decodes the granted resources and the action.
        invoke("onPermissionRequest", args("origin", origin, "resources", resources, "frame", frame), callback);
    }

    public void onCallJsHandler(String handlerName, Map<String, Object> arguments, CallJsHandlerCallback callback) {
        // The arguments are copied so the caller's map is left unchanged, and a handlerName key
        // already in them is overwritten.
        Map<String, Object> call = new HashMap<>(arguments);
        call.put("handlerName", handlerName);
        invoke("onCallJsHandler", call, callback);
    }

    @Override
    public void dispose() {
        // The screenshot API is cleared first, then the base class unregisters the handler, then
        // the own fields are nulled so no later call or event reaches the view.
        WebViewScreenshot.WebViewScreenshotHostApi.setUp(messenger, id, null);
        super.dispose();
        channel = null;
        webView = null;
    }

    /**
     * Dart's answer to an event: a non-null answer goes to nonNullSuccess, which says whether the
     * default behaviour still runs; no answer, an error or no handler runs the default behaviour.
     */
    public abstract static class BaseCallbackResultImpl<T> implements MethodChannel.Result {
        /**
         * Turns Dart's raw answer into the typed response; CallJsHandlerCallback passes null here
         * and overrides decodeResult instead.
         */
        private final Function<Map<String, Object>, T> decoder;

        protected BaseCallbackResultImpl(Function<Map<String, Object>, T> decoder) {
            this.decoder = decoder;
        }

        @SuppressWarnings("unchecked")
        public T decodeResult(Object result) {
            // Dart's answer is cast to a map; the fromMap decoders give null for a null answer,
            // which success treats as no answer.
            return decoder.apply((Map<String, Object>) result);
        }

        public boolean nonNullSuccess(@NonNull T result) {
            // Returning true lets the default behaviour run with the answer; a subclass returns
            // false when it has handled the answer itself.
            return true;
        }

        public void defaultBehaviour(T result) {
        }

        @Override
        public void success(Object value) {
            T result = decodeResult(value);
            // For a confirm answered with {action: 0}, the result is a JsConfirmResponse with
            // action 0, and defaultBehaviour runs only if nonNullSuccess returns true; a null
            // answer always runs it with null.
            if (result == null || nonNullSuccess(result)) {
                defaultBehaviour(result);
            }
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // A Dart error and a missing Dart handler both fall back to the default behaviour with
            // no answer.
            defaultBehaviour(null);
        }

        @Override
        public void notImplemented() {
            defaultBehaviour(null);
        }
    }

    public abstract static class JsAlertCallback extends BaseCallbackResultImpl<JsAlertResponse> {
        /**
         * Binds the alert decoder; subclasses override nonNullSuccess and defaultBehaviour to act
         * on the answer.
         */
        public JsAlertCallback() {
            super(JsAlertResponse::fromMap);
        }
    }

    public abstract static class JsConfirmCallback extends BaseCallbackResultImpl<JsConfirmResponse> {
        /**
         * Binds the confirm decoder, so the decoded answer carries Dart's action code.
         */
        public JsConfirmCallback() {
            super(JsConfirmResponse::fromMap);
        }
    }

    public abstract static class JsPromptCallback extends BaseCallbackResultImpl<JsPromptResponse> {
        /**
         * Binds the prompt decoder, so the decoded answer carries the action and the typed value.
         */
        public JsPromptCallback() {
            super(JsPromptResponse::fromMap);
        }
    }

    public abstract static class GeolocationPermissionsShowPromptCallback
            extends BaseCallbackResultImpl<GeolocationPermissionShowPromptResponse> {
        public GeolocationPermissionsShowPromptCallback() {
            // Binds the location decoder, so the decoded answer says whether the origin is
            // allowed.
            super(GeolocationPermissionShowPromptResponse::fromMap);
        }
    }

    public abstract static class PermissionRequestCallback extends BaseCallbackResultImpl<PermissionResponse> {
        public PermissionRequestCallback() {
            // Binds the permission decoder, so the decoded answer carries the granted resources
            // and the action.
            super(PermissionResponse::fromMap);
        }
    }

    /** A handler's answer is any value, handed on as it is. */
    public abstract static class CallJsHandlerCallback extends BaseCallbackResultImpl<Object> {
        public CallJsHandlerCallback() {
            // A null decoder is never used, because the override below replaces the only method
            // that calls it.
            super(null);
        }

        @Override
        public Object decodeResult(Object result) {
            // Returns the answer untouched, so a null answer still runs the default behaviour with
            // null.
            return result;
        }
    }
}
