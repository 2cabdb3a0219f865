/*
 * Tests GeckoJavaScriptBridge, which talks to the page over a port of the built-in bridge
 * extension. Dart calls on view 1's channel become messages posted to the page, and the page's
 * replies, matched by id, settle the Dart replies. launch makes one view with an initial URL,
 * keeps its session and bridge, and installs the extension so tests can connect a page port from
 * that session. Requests made before a port exists go out once it connects. A ready message makes
 * the bridge send the stored viewport, text zoom and page zoom. Other tests cover the cookie
 * manager's port, JS handler calls, script registration failures and routing of runtime reports by
 * tabId.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnezo.webview.android.geckoview.PluginLaunch;
import com.zalnezo.webview.android.geckoview.MyCookieManager;
import com.zalnezo.webview.android.geckoview.types.UserScriptInjectionTime;
import com.zalnezo.webview.android.geckoview.webview.WebViewChannelDelegate;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalnezo.browser.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GeckoJavaScriptBridgeTest {
    /**
     * Native app name that the page side connects with.
     */
    private static final String PAGE_APP = "zalnezo_webview_gecko_bridge";

    private ActivityController<MainActivity> main;
    private FlutterEngineWrapper engine;
    /**
     * Every message posted to any page port, oldest first.
     */
    private final List<JSONObject> posted = new ArrayList<>();
    private WebExtension bridge;
    private GeckoSession session;
    private GeckoJavaScriptBridge pageBridge;

    @Before
    public void launch() {
        // Installed before launch so messages posted while the view is created are recorded too.
        WebExtension.pageSide = (port, message) -> posted.add(message);
        main = PluginLaunch.launch();
        engine = FlutterEngineWrapper.latest;
        FlutterWebView view = (FlutterWebView) engine.platformViews.create("com.zalnezo/zalnezo_webview_gecko", 1,
                Map.of("initialUrlRequest", Map.of("url", "https://a.test/")));
        shadowOf(Looper.getMainLooper()).idle();
        session = view.webView.getBrowserSession();
        pageBridge = view.webView.getJavaScriptBridge();
        // ensureBuiltIn answers with a result, and idling completes it so the installed extension
        // is stored in bridge.
        ZalnezoWebViewManager.geckoRuntime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/zalnezo_webview_gecko_bridge/",
                        "zalnezo-webview-gecko-bridge@zalnezo.net").accept(installed -> bridge = installed);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void finish() {
        main.destroy();
        WebExtension.pageSide = null;
    }

    private DartSide.Reply call(String method, Object arguments) {
        return engine.dart.invokeMethod(WebViewChannelDelegate.METHOD_CHANNEL_NAME_PREFIX + 1, method, arguments);
    }

    /** The last message that the app posted with this type. */
    private JSONObject sent(String type) {
        // Idles first so messages the bridge queued on the main looper are posted, then searches
        // newest first so the latest of a type is returned.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = posted.size() - 1; i >= 0; i--) {
            if (posted.get(i).optString("type").equals(type)) {
                return posted.get(i);
            }
        }
        throw new AssertionError("nothing posted of type " + type + " in " + posted);
    }

    private static JSONObject message(String type, Object... keysAndValues) throws Exception {
        JSONObject message = new JSONObject().put("type", type);
        // Arguments alternate key and value, so an odd count would index past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return message;
    }

    @Test
    public void evaluationGoesOutOnThePagePortAndItsResultReachesDartAndReadySendsZoomAndViewport() throws Exception {
        // The call is made before any page port exists, and the evaluate message only shows up
        // after connecting, so the bridge holds the request until then.
        DartSide.Reply reply = call("evaluateJavascript", Map.of("source", "document.title"));
        WebExtension.Port port = bridge.connectFromPage(session, PAGE_APP);
        JSONObject evaluate = sent("evaluate");
        assertEquals("document.title", evaluate.getString("source"));
        // The result arrives wrapped as a json-typed object, and its value reaches Dart as JSON
        // text, here {"a":[1]}.
        port.postFromPage(message("evaluateResult", "id", evaluate.get("id"), "success", true,
                "result", message("json", "value", new JSONObject().put("a", new JSONArray().put(1)))));
        assertEquals("{\"a\":[1]}", reply.await(1000).value);

        // Viewport state and text zoom are set first, so the ready below must send them again.
        call("sendViewport", Map.of("viewport", Map.of("type", "state", "state", Map.of("bottomInset", 12)))).await(1000);
        call("setTextZoom", Map.of("textZoom", 150)).await(1000);
        // Clearing the log ensures the messages found below were sent in answer to ready.
        posted.clear();
        port.postFromPage(message("ready"));
        assertEquals(12, sent("viewport").getJSONObject("payload").getJSONObject("state").getInt("bottomInset"));
        assertEquals(150, sent("textZoom").getInt("value"));
        // Page zoom was never set, so ready sends 1.0.
        assertEquals(1.0, sent("pageZoom").getDouble("value"), 0);
        // viewportBootstrap goes out only after a delay, so the looper's clock is advanced 200 ms
        // before looking for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(12, sent("viewportBootstrap").getJSONObject("state").getInt("bottomInset"));
    }

    @Test
    public void attachedViewJoinsTheCookieManagerToItsPort() throws Exception {
        DartSide.Reply reply = engine.dart.invokeMethod(MyCookieManager.METHOD_CHANNEL_NAME, "getAllCookies", null);
        // The cookie manager's port connects with a null session under NATIVE_APP. Its request
        // carries an id the reply must echo, and the result array reaches Dart as a list of maps.
        WebExtension.Port port = bridge.connectFromPage(null, MyCookieManager.NATIVE_APP);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject request = posted.get(posted.size() - 1);
        assertEquals("getAllCookies", request.getString("method"));
        port.postFromPage(new JSONObject().put("id", request.get("id"))
                .put("result", new JSONArray().put(new JSONObject().put("name", "a"))));
        assertEquals(List.of(Map.of("name", "a")), reply.await(1000).value);
    }

    @Test
    public void handlerAnswersGoBackAsJsonAndFailuresAnswerNullOrErrors() throws Exception {
        // Dart's answer to onCallJsHandler on view 1 is preset, and the bridge must send it back
        // to the page as a JSON object.
        engine.dart.answers.put(WebViewChannelDelegate.METHOD_CHANNEL_NAME_PREFIX + 1 + "#onCallJsHandler",
                Map.of("saved", List.of(1, 2)));
        WebExtension.Port port = bridge.connectFromPage(session, PAGE_APP);
        // args is JSON text, not an array.
        port.postFromPage(message("handlerCall", "id", "h1", "handlerName", "save", "args", "[1]"));
        JSONObject handled = sent("handlerResult");
        assertTrue(handled.getBoolean("success"));
        assertEquals(2, handled.getJSONObject("result").getJSONArray("saved").getInt(1));

        DartSide.Reply failed = call("evaluateJavascript", Map.of("source", "throw 1"));
        // A failed evaluation without an error settles the Dart reply with null rather than an
        // error.
        port.postFromPage(message("evaluateResult", "id", sent("evaluate").get("id"), "success", false));
        assertNull(failed.await(1000).value);
        assertTrue(failed.done);

        DartSide.Reply cookies = call("getCookies", Map.of("url", "https://a.test/"));
        port.postFromPage(message("cookiesResult", "id", sent("getCookies").get("id"), "success", false, "error", "no"));
        // A failed cookie request answers the Dart error code cookie_request_failed.
        assertEquals("cookie_request_failed", cookies.await(1000).error.code);

        DartSide.Reply dropped = call("evaluateJavascript", Map.of("source", "1"));
        sent("evaluate");
        // Disconnecting while an evaluation is pending settles it with null.
        port.disconnectFromPage();
        assertNull(dropped.await(1000).value);
        assertTrue(dropped.done);
    }

    @Test
    public void scriptRegistrationsSettleWhenTheInstallFailsAndAFailedInitialOneStaysFailed() throws Exception {
        // The unregister request waits for a port, and onInstallError settles it with the install
        // error's message.
        DartSide.Reply queued = call("unregisterAllUserScripts", null);
        pageBridge.onInstallError(new IllegalStateException("install failed"));
        assertEquals("install failed", queued.await(1000).error.getMessage());

        List<GeckoJavaScriptBridge.UserScriptRegistration> scripts = List.of(
                new GeckoJavaScriptBridge.UserScriptRegistration("s", "1", UserScriptInjectionTime.AT_DOCUMENT_START, null));
        // After the install failed, the initial scripts are registered twice and the page confirms
        // the last registerScripts. initialScriptsReady must still report exactly one failure.
        pageBridge.registerInitialUserScripts(scripts);
        pageBridge.registerInitialUserScripts(scripts);
        WebExtension.Port port = bridge.connectFromPage(session, PAGE_APP);
        port.postFromPage(message("scriptsReady", "id", sent("registerScripts").get("id")));
        shadowOf(Looper.getMainLooper()).idle();
        List<Throwable> failure = new ArrayList<>();
        // accept with a failure consumer collects the exception instead of throwing it.
        pageBridge.initialScriptsReady().accept(null, failure::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failure.size());
    }

    @Test
    public void runtimeReportIsRoutedToTheBridgeOfItsTab() throws Exception {
        // bridgeReady from this view's session with tabId 5 ties tab 5 to this bridge. The
        // httpError reports then come with no session and are routed by tabId, so tab 9's report
        // is dropped and only tab 5's reaches Dart.
        bridge.messageFromPage(session, PAGE_APP, message("bridgeReady", "tabId", 5));
        for (int tab : new int[] {9, 5}) {
            bridge.messageFromPage(null, PAGE_APP, message("httpError", "tabId", tab, "url", "https://a.test/x",
                    "statusCode", 404, "statusLine", "HTTP/1.1 404 Not Found"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> errors = new ArrayList<>();
        for (DartSide.Call call : engine.dart.calls) {
            if ("onReceivedHttpError".equals(call.method)) {
                errors.add(((Map<?, ?>) call.arguments).get("errorResponse"));
            }
        }
        assertEquals(1, errors.size());
        // statusCode reaches Dart as a Long. reasonPhrase is the status line's text after the
        // code, so "HTTP/1.1 404 Not Found" gives "Not Found".
        assertEquals(404L, ((Map<?, ?>) errors.get(0)).get("statusCode"));
        assertEquals("Not Found", ((Map<?, ?>) errors.get(0)).get("reasonPhrase"));
    }
}
