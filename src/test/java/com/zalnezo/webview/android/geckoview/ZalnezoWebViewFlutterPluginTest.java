/*
 * Tests the plugin's lifecycle against a launched main activity. Attaching registers the Gecko
 * platform-view factory, the shared GeckoRuntime and the managers. Destroying the activity
 * detaches the plugin, nulls those fields and leaves its channels answering not-implemented. Each
 * test starts from PluginLaunch.launch and reads the engine from FlutterEngineWrapper.latest right
 * after the activity that makes it is set up.
 */
package com.zalnezo.webview.android.geckoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.zalnezo.webview.android.geckoview.webview.FlutterWebViewFactory;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.util.Map;
import java.util.concurrent.FutureTask;

import net.zalnezo.browser.MainActivity;
import net.zalnezo.browser.customtabs.CustomTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZalnezoWebViewFlutterPluginTest {
    /**
     * The main activity controller, kept so a test can destroy it and so run the plugin's detach.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void launch() {
        main = PluginLaunch.launch();
    }

    @Test
    public void attachBuildsTheManagersAndViewTypeAndDetachDisposesThem() {
        // Captured before the destroy below, because the checks after detach still need this
        // engine's channels.
        FlutterEngineWrapper engine = FlutterEngineWrapper.latest;
        ZalnezoWebViewFlutterPlugin plugin = PluginLaunch.plugin();
        assertTrue(engine.platformViews.factories.get("com.zalnezo/zalnezo_webview_gecko") instanceof FlutterWebViewFactory);
        assertNotNull(ZalnezoWebViewManager.geckoRuntime);
        assertNotNull(plugin.webExtensionManager);
        assertSame(main.get(), plugin.activity);
        assertTrue(plugin.geckoAutomationBridge.register());
        // Destroying the activity is what runs detach here, and every field checked below must
        // then be null.
        main.destroy();
        assertNull(plugin.activity);
        assertNull(plugin.zalnezoWebViewManager);
        assertNull(plugin.myCookieManager);
        assertNull(plugin.processGlobalConfigManager);
        assertNull(plugin.geckoAutomationBridge);
        // A not-implemented reply means no handler answers on the cookie channel any more; the
        // pigeon status channel below is checked the same way.
        assertTrue(engine.dart.invokeMethod(MyCookieManager.METHOD_CHANNEL_NAME, "getCookies", null)
                .await(1000).notImplemented);
        assertTrue(engine.dart.send("dev.flutter.pigeon.zalnezo_webview.WebExtensionManagementApi.getStatus", null)
                .await(1000).notImplemented);
    }

    @Test
    public void workerGetsTheRuntimeThatTheMainThreadMakes() throws Exception {
        Context context = main.get().getApplicationContext();
        // Clearing the static runtime forces getOrCreateRuntime to build a new one instead of
        // returning the one that attach made.
        ZalnezoWebViewManager.geckoRuntime = null;
        FutureTask<GeckoRuntime> worker = new FutureTask<>(() -> ZalnezoWebViewManager.getOrCreateRuntime(context));
        new Thread(worker).start();
        // The worker's call may post work to the main looper, so the loop idles it every 2 ms
        // until the task is done; without idling, such a call would never finish.
        while (!worker.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertNotNull(worker.get());
        // The worker must get the runtime that is stored in the static field, so later callers
        // share that one instance.
        assertSame(ZalnezoWebViewManager.geckoRuntime, worker.get());
    }

    @Test
    public void aCustomTabsEngineGetsItsOwnPluginAndItsWebViewLoads() {
        FlutterEngineWrapper first = FlutterEngineWrapper.latest;
        // Setting up a custom tab activity makes a second engine, which must get its own plugin.
        ActivityController<CustomTabActivity> tab = Robolectric.buildActivity(CustomTabActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://b.test/"))).setup();
        FlutterEngineWrapper engine = FlutterEngineWrapper.latest;
        assertNotSame(first, engine);
        // The view gets id 5 and an initial URL; after idling, the last Dart call on that engine
        // must be onLoadStop with that URL.
        engine.platformViews.create("com.zalnezo/zalnezo_webview_gecko", 5,
                Map.of("initialUrlRequest", Map.of("url", "https://c.test/")));
        shadowOf(Looper.getMainLooper()).idle();
        DartSide.Call last = engine.dart.calls.get(engine.dart.calls.size() - 1);
        assertEquals("onLoadStop", last.method);
        assertEquals("https://c.test/", ((Map<?, ?>) last.arguments).get("url"));
        // The tab is destroyed so its plugin detaches before the next test.
        tab.destroy();
    }
}
