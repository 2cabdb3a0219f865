/*
 * Tests the Gecko platform view through its per-view method channel, named by
 * METHOD_CHANNEL_NAME_PREFIX plus the view id. Navigation calls reach the session, and load events
 * come back to Dart. Kept-alive views survive dispose, and a session parked for a window is
 * adopted by the view made for it. Competing navigations, a bad zoom and a page that drops before
 * its scripts are ready all answer errors. Views are made through the engine's platform-view
 * registry, and the main looper is idled so queued work runs. WebExtension.pageSide records every
 * message posted to a page.
 */
package com.zalnezo.webview.android.geckoview.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnezo.webview.android.geckoview.PluginLaunch;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.FlutterWebView;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zalnezo.browser.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String TYPE = "com.zalnezo/zalnezo_webview_gecko";
    /**
     * Creation params with only an initial URL request.
     */
    private static final Map<String, Object> PAGE_A = Map.of("initialUrlRequest", Map.of("url", "https://a.test/"));

    private ActivityController<MainActivity> main;
    private FlutterEngineWrapper engine;
    private final List<JSONObject> posted = new ArrayList<>();

    @Before
    public void launch() {
        WebExtension.pageSide = (port, message) -> posted.add(message);
        main = PluginLaunch.launch();
        engine = FlutterEngineWrapper.latest;
    }

    @After
    public void finish() {
        // main is null when a test already destroyed it, so teardown does not destroy it twice.
        if (main != null) {
            main.destroy();
        }
        WebExtension.pageSide = null;
    }

    /**
     * Idling after creation lets the initial load run, so its events are already in the Dart call
     * log.
     */
    private FlutterWebView create(int id, Map<String, Object> params) {
        FlutterWebView view = (FlutterWebView) engine.platformViews.create(TYPE, id, params);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private DartSide.Reply call(int id, String method, Object arguments) {
        return engine.dart.invokeMethod(WebViewChannelDelegate.METHOD_CHANNEL_NAME_PREFIX + id, method, arguments);
    }

    /** The load events that Dart got on a view's channel, then forgets them. */
    private String events(int id) {
        // Only calls on this view's channel are kept, each shown with its url or, when there is
        // none, its progress, as in "onProgressChanged 100". Clearing the log afterwards means the
        // next check sees only new events.
        List<String> events = new ArrayList<>();
        for (DartSide.Call call : engine.dart.calls) {
            if (call.channel.equals(WebViewChannelDelegate.METHOD_CHANNEL_NAME_PREFIX + id)) {
                Map<?, ?> arguments = (Map<?, ?>) call.arguments;
                events.add(call.method + " " + (arguments.containsKey("url") ? arguments.get("url") : arguments.get("progress")));
            }
        }
        engine.dart.calls.clear();
        return String.join(", ", events);
    }

    @Test
    public void initialUrlLoadsThenBackReloadAndStopReachTheSession() {
        create(1, PAGE_A);
        assertEquals("onLoadStart https://a.test/, onProgressChanged 100, onLoadStop https://a.test/", events(1));

        // loadUrl answers true once the load is admitted, and idling lets it finish so canGoBack
        // sees an earlier entry.
        assertEquals(true, call(1, "loadUrl", Map.of("url", "https://b.test/")).await(1000).value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, call(1, "canGoBack", null).await(1000).value);
        assertEquals(true, call(1, "goBack", null).await(1000).value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://a.test/", call(1, "getUrl", null).await(1000).value);
        // Drains the back navigation's events so the reload check starts from an empty log.
        events(1);

        assertEquals(true, call(1, "reload", null).await(1000).value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onLoadStart https://a.test/, onProgressChanged 100, onLoadStop https://a.test/", events(1));

        // The load is admitted and handed to the session, then stopped before it reports.
        DartSide.Reply load = call(1, "loadUrl", Map.of("url", "https://c.test/"));
        // runOneTask runs just one queued main-thread task, so stopLoading arrives before the load
        // can report, and the empty log shows no start or stop reached Dart.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(true, load.value);
        assertEquals(true, call(1, "stopLoading", null).value);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", events(1));
    }

    @Test
    public void keptViewIsReusedByItsIdAndDisposingClosesTheSession() {
        // With keepAliveId, disposing the platform view leaves the session open, and a new view
        // with the same id gets the same FlutterWebView object.
        FlutterWebView kept = create(2, Map.of("keepAliveId", "k", "initialUrlRequest", Map.of("url", "https://a.test/")));
        GeckoSession keptSession = kept.webView.getBrowserSession();
        engine.platformViews.dispose(2);
        assertTrue(keptSession.isOpen());
        assertSame(kept, create(3, Map.of("keepAliveId", "k")));
        assertEquals("https://a.test/", call(3, "getUrl", null).await(1000).value);
        // The old id's channel is gone; only the new id 3 answers for the kept view.
        assertTrue(call(2, "getUrl", null).await(1000).notImplemented);

        FlutterWebView plain = create(4, PAGE_A);
        GeckoSession session = plain.webView.getBrowserSession();
        ZalnezoWebViewManager manager = plain.webView.plugin.zalnezoWebViewManager;
        engine.platformViews.dispose(4);
        assertFalse(session.isOpen());
        // A view without keepAliveId is removed from nativeWebViews on dispose, and its session is
        // closed.
        assertFalse(manager.nativeWebViews.containsKey(4));
        assertTrue(call(4, "getUrl", null).await(1000).notImplemented);
        // A different keepAliveId yields a new view, not the kept one.
        assertNotSame(kept, create(5, Map.of("keepAliveId", "other")));

        // The plug-in's detach disposes kept views for good.
        main.destroy();
        main = null;
        assertFalse(keptSession.isOpen());
    }

    @Test
    public void viewMadeForAWindowTakesTheSessionParkedForIt() {
        // Any view reaches the plugin's manager, where parked window sessions live.
        ZalnezoWebViewManager manager = create(8, Map.of()).webView.plugin.zalnezoWebViewManager;
        GeckoSession parked = new GeckoSession(null);
        GeckoResult<GeckoSession> taken = new GeckoResult<>();
        // A session is parked under window id 9 with the result that should receive it, and a view
        // created with windowId 9 must adopt it.
        manager.windowWebViewSessions.put(9, new ZalnezoWebViewManager.PendingWindowSession(taken, parked));
        FlutterWebView view = create(10, Map.of("windowId", 9, "initialUrlRequest", Map.of("url", "https://a.test/")));
        assertSame(parked, view.webView.getBrowserSession());
        assertTrue(parked.isOpen());
        GeckoSession[] result = new GeckoSession[1];
        // The pending result completes with the parked session once the view has taken it.
        taken.accept(session -> result[0] = session);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(parked, result[0]);
        // The adopted session does not load the initial URL request, so no load events reach Dart.
        assertEquals("", events(10));
    }

    @Test
    public void supersededOrStoppedNavigationAndBadZoomAnswerErrors() {
        create(6, PAGE_A);
        // Two loads without idling between them make the first answer navigation_cancelled while
        // the second answers true.
        DartSide.Reply first = call(6, "loadUrl", Map.of("url", "https://b.test/"));
        DartSide.Reply second = call(6, "loadUrl", Map.of("url", "https://c.test/"));
        assertEquals("navigation_cancelled", first.await(1000).error.code);
        assertEquals(true, second.await(1000).value);
        DartSide.Reply waiting = call(6, "loadUrl", Map.of("url", "https://d.test/"));
        // stopLoading cancels a load that is still waiting, which answers navigation_cancelled.
        call(6, "stopLoading", null);
        assertEquals("navigation_cancelled", waiting.await(1000).error.code);
        // A zoom of 0.0 is refused with an error whose code is the delegate's class name.
        assertEquals("WebViewChannelDelegate", call(6, "setPageZoom", Map.of("zoom", 0.0)).await(1000).error.code);
    }

    @Test
    public void withInitialScriptsLaterLoadsWaitForThemAndFailWhenThePageGoes() throws Exception {
        FlutterWebView view = create(7, Map.of("initialUrlRequest", Map.of("url", "https://a.test/"),
                "initialUserScripts", List.of(Map.of("id", "s", "source", "1"))));
        events(7);
        WebExtension[] bridge = new WebExtension[1];
        ZalnezoWebViewManager.geckoRuntime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/zalnezo_webview_gecko_bridge/",
                        "zalnezo-webview-gecko-bridge@zalnezo.net").accept(installed -> bridge[0] = installed);
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting the page port from the view's session makes registerScripts the first message
        // the page receives.
        WebExtension.Port port = bridge[0].connectFromPage(view.webView.getBrowserSession(), "zalnezo_webview_gecko_bridge");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("registerScripts", posted.get(0).getString("type"));

        DartSide.Reply load = call(7, "loadUrl", Map.of("url", "https://b.test/"));
        // The load is still pending after 50 ms, because the page has not confirmed the initial
        // scripts.
        assertFalse(load.await(50).done);
        // Dropping the port before the scripts are confirmed fails the waiting load with
        // navigation_failed, and no load events are sent.
        port.disconnectFromPage();
        assertEquals("navigation_failed", load.await(1000).error.code);
        assertEquals("", events(7));
    }
}
