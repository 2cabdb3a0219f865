/*
 * Drives GeckoAutomationBridge the way a native caller does. invokeFromNative runs on a worker
 * thread while the test idles the main looper, and every answer is a byte array whose first byte
 * is a signed status and whose rest is a UTF-8 body. A fake page side on WebExtension.pageSide
 * records each message the bridge posts. When pageAnswer is set, it replies with an
 * automationResult carrying the same id. Tabs come from GeckoAutomationTabPool, and a page must
 * connect its port in the tab's session and say ready before DOM commands are answered. The
 * statuses seen here are 0 for success and 1 with an empty body for a result that is too large.
 * The rest are -1 for bad arguments, -2 for not found, -3 for a stale node, -4 for the eval
 * timeout case, -5 for an existing tab and -6 for page or main-thread failures.
 */
package com.zalnezo.webview.android.geckoview.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnezo.webview.android.geckoview.PluginLaunch;
import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.FlutterWebView;

import engine.FlutterEngineWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeckoAutomationBridgeTest {
    private GeckoAutomationBridge bridge;
    private GeckoAutomationTabPool pool;
    /**
     * Messages that the bridge posted to the page, in order, so posted.get(0) is the first
     * command.
     */
    private final List<JSONObject> posted = new ArrayList<>();
    /** The page's automationResult fields for each command, or null to leave commands unanswered. */
    private String pageAnswer;

    @Before
    public void launch() {
        PluginLaunch.launch();
        ZalnezoWebViewFlutterPlugin plugin = PluginLaunch.plugin();
        bridge = plugin.geckoAutomationBridge;
        pool = plugin.geckoAutomationTabPool;
        // The fake page echoes the command's id so the bridge can match the result to its waiting
        // call, and pageAnswer is spliced in as raw JSON fields.
        WebExtension.pageSide = (port, message) -> {
            posted.add(message);
            if (pageAnswer != null) {
                port.postFromPage(json("{\"type\":\"automationResult\",\"id\":\"" + message.optString("id") + "\","
                        + pageAnswer + "}"));
            }
        };
    }

    @After
    public void forgetPage() {
        // pageSide is static, so it is cleared here to keep later tests from posting into this
        // list.
        WebExtension.pageSide = null;
    }

    /**
     * Wraps the checked parse exception so the helper can be used inside the page-side lambda.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The native caller: invokeFromNative on a worker thread; the answer as "TAG BODY". */
    private String call(String op, String payload, long cap) throws Exception {
        // A null payload is passed on as null, which the bridge answers with the missing-payload
        // status. The cap is -1 in most calls, and 5 forces the too-large status.
        FutureTask<byte[]> worker = new FutureTask<>(() -> bridge.invokeFromNative(op,
                payload == null ? null : payload.getBytes(StandardCharsets.UTF_8), cap));
        new Thread(worker).start();
        // invokeFromNative needs work done on the main thread, so the main looper is idled every 2
        // ms until the worker finishes.
        while (!worker.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return decode(worker.get());
    }

    private static String decode(byte[] out) {
        // Byte 0 is printed as a signed number before a space and the body; for example, status 0
        // with body true decodes to "0 true".
        return out[0] + " " + new String(out, 1, out.length - 1, StandardCharsets.UTF_8);
    }

    /** The extension's content script connects its port in the tab's session and says ready. */
    private void connectPage(String tabId) throws Exception {
        // Connecting from the tab's own session lets the bridge find the port for that tab, and
        // the ready message carries document id d1.
        WebExtension extension = pool.ensureBuiltInExtension(ZalnezoWebViewManager.geckoRuntime);
        extension.connectFromPage(pool.requireTab(tabId).session, "zalnezo_webview_gecko_bridge")
                .postFromPage(json("{\"type\":\"ready\",\"documentId\":\"d1\",\"url\":\"https://example.com/a\"}"));
    }

    private String ensureTab(String payload) throws Exception {
        // A successful ensure_tab answers status 0 with a JSON string such as "0 \"t1\"". The id
        // is therefore cut from index 3, after the opening quote, to just before the closing
        // quote.
        String answer = call("ensure_tab", payload, -1);
        assertTrue(answer, answer.startsWith("0 \""));
        return answer.substring(3, answer.length() - 1);
    }

    @Test
    public void nativeCallerDrivesAnOffscreenTabOverItsPagePort() throws Exception {
        assertTrue(bridge.register());
        String tabId = ensureTab("{\"initial_url\":\"https://example.com/a\"}");
        assertEquals("https://example.com/a", pool.getTabState(tabId).currentUrl);
        // is_tab_live takes a JSON string id and answers a JSON boolean, and an unknown id gives
        // false rather than a not-found status.
        assertEquals("0 true", call("is_tab_live", "\"" + tabId + "\"", -1));
        assertEquals("0 false", call("is_tab_live", "\"unknown\"", -1));

        connectPage(tabId);
        // resultJson is JSON text inside the JSON answer, so the nodes object is escaped twice,
        // and the bridge answers with its nodes array as the body.
        pageAnswer = "\"success\":true,\"resultJson\":\"{\\\"nodes\\\":[{\\\"backend_node_id\\\":7}]}\"";
        String query = "[\"" + tabId + "\",{\"selector\":\"a\"}]";
        assertEquals("0 [{\"backend_node_id\":7}]", call("query_dom", query, -1));
        JSONObject command = posted.get(0);
        assertEquals("automationCommand", command.getString("type"));
        assertEquals("queryDom", command.getString("command"));
        assertEquals("a", new JSONObject(command.getString("payloadJson")).getString("selector"));
        // The same query with a cap of 5 gives status 1 and an empty body, because the node array
        // does not fit that cap.
        assertEquals("1 ", call("query_dom", query, 5));

        // With pageAnswer null the page never replies, so eval_page with timeout_ms 1 ends in
        // status -4.
        pageAnswer = null;
        String eval = "{\"tab_id\":\"" + tabId + "\",\"code\":\"1\",\"timeout_ms\":1}";
        assertTrue(call("eval_page", eval, -1).startsWith("-4 "));

        GeckoSession session = pool.requireTab(tabId).session;
        // close_tab answers JSON null, and the tab's session must be closed afterwards.
        assertEquals("0 null", call("close_tab", "\"" + tabId + "\"", -1));
        assertFalse(session.isOpen());
        assertEquals("0 false", call("is_tab_live", "\"" + tabId + "\"", -1));
        // Called directly on the test's main thread, the bridge refuses with -6
        // MAIN_THREAD_BLOCKED instead of waiting on the thread it needs.
        assertEquals("-6 MAIN_THREAD_BLOCKED", decode(bridge.invokeFromNative("is_tab_live",
                "\"x\"".getBytes(StandardCharsets.UTF_8), -1)));
    }

    @Test
    public void invalidArgumentsAndPageFailuresAnswerTheirStatus() throws Exception {
        String tabId = ensureTab("{\"tab_id\":\"t1\"}");
        // Bad arguments give status -1 with a message, and "left" is not an accepted visual sample
        // position.
        assertEquals("-1 Invalid visual sample position: left",
                call("visual_sample", "[\"t1\",{\"positions\":[\"left\"]}]", -1));
        // A non-hex escape is refused, and so is a sign inside the four digits, which
        // Integer.parseInt with radix 16 would accept.
        assertEquals("-1 Invalid unicode escape", call("is_tab_live", "\"\\uZZZZ\"", -1));
        assertEquals("-1 Invalid unicode escape", call("is_tab_live", "\"\\u+041\"", -1));
        assertEquals("-1 Unknown automation operation: nope", call("nope", "\"t1\"", -1));
        assertEquals("-1 Missing operation or request payload", call("close_tab", null, -1));
        assertEquals("-2 Automation tab not found: t2", call("close_tab", "\"t2\"", -1));
        // A node reference whose document_generation (99) is not the page's current one answers -3
        // rather than acting.
        assertEquals("-3 Stale node reference", call("act_page", "{\"tab_id\":\"t1\",\"actions\":[{\"Click\":"
                + "{\"node\":{\"backend_node_id\":1,\"document_generation\":99}}}]}", -1));
        // ensure_tab with an existing tab_id answers -5 instead of returning that tab.
        assertEquals("-5 Automation tab already exists: t1", call("ensure_tab", "{\"tab_id\":\"t1\"}", -1));

        connectPage(tabId);
        String query = "[\"t1\",{\"text\":\"x\"}]";
        pageAnswer = "\"success\":false,\"error\":\"page failed\"";
        // The page's error text becomes the body of status -6.
        assertEquals("-6 page failed", call("query_dom", query, -1));
        pageAnswer = "\"success\":false,\"resultTooLarge\":true";
        // A page that reports resultTooLarge gives the same status 1 with an empty body as
        // exceeding the cap.
        assertEquals("1 ", call("query_dom", query, -1));
    }

    @Test
    public void platformViewsShowAutomationTabsAndJoinUserViews() throws Exception {
        ensureTab("{\"tab_id\":\"t1\"}");
        GeckoSession session = pool.requireTab("t1").session;
        HashMap<String, Object> params = new HashMap<>();
        params.put("automationTabId", "t1");
        FlutterEngineWrapper engine = FlutterEngineWrapper.latest;
        // A view created with automationTabId shows that tab's existing session rather than making
        // its own, and the tab's attachMode becomes AttachedVisible.
        FlutterWebView shown = (FlutterWebView) engine.platformViews.create("com.zalnezo/zalnezo_webview_gecko", 1, params);
        assertSame(session, shown.webView.getBrowserSession());
        assertEquals("AttachedVisible", pool.getTabState("t1").attachMode);
        // Disposing the view sends the tab back Offscreen and leaves its session open.
        engine.platformViews.dispose(1);
        assertEquals("Offscreen", pool.getTabState("t1").attachMode);
        assertTrue(session.isOpen());

        // No tab u1 exists, so creating the view makes one that is live; disposing the view then
        // removes it, unlike t1, which ensure_tab made.
        params.put("automationTabId", "u1");
        engine.platformViews.create("com.zalnezo/zalnezo_webview_gecko", 2, params);
        assertEquals("0 true", call("is_tab_live", "\"u1\"", -1));
        engine.platformViews.dispose(2);
        assertEquals("0 false", call("is_tab_live", "\"u1\"", -1));
    }
}
