/*
 * Tests the cookie manager's method channel against a page-side port. Set-up creates one web view
 * so the built-in bridge extension is in place, captures that extension, and records every message
 * the native side posts to the page. Each test then answers or drops those requests from the page
 * side, or lets them time out.
 */
package com.zalnezo.webview.android.geckoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalnezo.browser.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyCookieManagerTest {
    private static final String CHANNEL = MyCookieManager.METHOD_CHANNEL_NAME;

    private ActivityController<MainActivity> main;
    private FlutterEngineWrapper engine;
    private WebExtension extension;
    private final List<JSONObject> posted = new ArrayList<>();

    @Before
    public void attach() {
        // Every message posted towards the page lands in posted, and its first entry carries the
        // request id that the test answers.
        WebExtension.pageSide = (port, message) -> posted.add(message);
        main = PluginLaunch.launch();
        engine = FlutterEngineWrapper.latest;
        // A web view attaches the built-in extension, which joins the cookie manager to it.
        engine.platformViews.create("com.zalnezo/zalnezo_webview_gecko", 1, Map.of());
        // The main looper is idled after each step, so the work that step posted runs before the
        // next one.
        shadowOf(Looper.getMainLooper()).idle();
        ZalnezoWebViewManager.geckoRuntime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/zalnezo_webview_gecko_bridge/",
                        "zalnezo-webview-gecko-bridge@zalnezo.net")
                .accept(builtIn -> extension = builtIn);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void detach() {
        main.destroy();
        // Reset because the hook is static and would otherwise outlive this test.
        WebExtension.pageSide = null;
    }

    @Test
    public void extensionErrorOrDisconnectAnswersRequestFailed() throws Exception {
        // Connects as a page would, under the native app name the cookie manager uses.
        WebExtension.Port port = extension.connectFromPage(null, MyCookieManager.NATIVE_APP);
        DartSide.Reply refused = engine.dart.invokeMethod(CHANNEL, "deleteAllCookies", null);
        // An error reply carrying the request's id fails that request with cookie_request_failed
        // and uses the error text as its message.
        port.postFromPage(new JSONObject().put("id", posted.get(0).getString("id")).put("error", "denied"));
        assertEquals("cookie_request_failed", refused.await(1000).error.code);
        assertEquals("denied", refused.error.getMessage());
        DartSide.Reply dropped = engine.dart.invokeMethod(CHANNEL, "setCookie", Map.of("name", "a"));
        // Disconnecting the port while setCookie is pending fails it with the same code.
        port.disconnectFromPage();
        assertEquals("cookie_request_failed", dropped.await(1000).error.code);
    }

    @Test
    public void withNoExtensionConnectedCallTimesOut() {
        DartSide.Reply reply = engine.dart.invokeMethod(CHANNEL, "getAllCookies", null);
        // Advancing the looper by 15 s with no port connected lets the request's timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("cookie_timeout", reply.await(1000).error.code);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // flush is not a channel method, so the reply is notImplemented.
        assertTrue(engine.dart.invokeMethod(CHANNEL, "flush", null).await(1000).notImplemented);
    }
}
