package com.zalnezo.webview.android.geckoview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zalnezo.webview.android.geckoview.webview.FlutterWebViewFactory;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZalnezoWebViewFlutterPluginTest {
    private Context context;

    @Before
    public void freshProcess() {
        DartSide.pump = () -> shadowOf(Looper.getMainLooper()).idle();
        context = RuntimeEnvironment.getApplication();
        ZalnezoWebViewManager.geckoRuntime = null;
    }

    @Test
    public void attachBuildsTheManagersAndViewTypeAndDetachDisposesThem() {
        FlutterEngineWrapper engine = new FlutterEngineWrapper(context);
        ZalnezoWebViewFlutterPlugin plugin = new ZalnezoWebViewFlutterPlugin();
        engine.plugins.register(plugin);
        assertTrue(engine.platformViews.factories.get("com.zalnezo/zalnezo_webview_gecko") instanceof FlutterWebViewFactory);
        assertNotNull(ZalnezoWebViewManager.geckoRuntime);
        assertNotNull(plugin.webExtensionManager);
        engine.destroy();
        assertNull(plugin.zalnezoWebViewManager);
        assertNull(plugin.myCookieManager);
        assertNull(plugin.processGlobalConfigManager);
        assertNull(plugin.geckoAutomationBridge);
        assertTrue(engine.dart.invokeMethod(MyCookieManager.METHOD_CHANNEL_NAME, "getCookies", null)
                .await(1000).notImplemented);
    }

    @Test
    public void workerGetsTheRuntimeThatTheMainThreadMakes() throws Exception {
        FutureTask<GeckoRuntime> worker = new FutureTask<>(() -> ZalnezoWebViewManager.getOrCreateRuntime(context));
        new Thread(worker).start();
        while (!worker.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertNotNull(worker.get());
        assertSame(ZalnezoWebViewManager.geckoRuntime, worker.get());
    }
}
