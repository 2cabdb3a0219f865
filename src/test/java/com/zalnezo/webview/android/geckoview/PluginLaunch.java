/*
 * Launches MainActivity under Robolectric with the Gecko runtime slot cleared and a 2 ms
 * main-looper pump, and looks up the plug-in that the engine registered.
 */
package com.zalnezo.webview.android.geckoview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.time.Duration;

import net.zalnezo.browser.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android would, so that its engine setup registers the plug-in. */
public final class PluginLaunch {
    private PluginLaunch() {
    }

    public static ActivityController<MainActivity> launch() {
        // The static runtime is cleared so each launch starts without one left over from an
        // earlier test.
        ZalnezoWebViewManager.geckoRuntime = null;
        DartSide.pump = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ZalnezoWebViewFlutterPlugin plugin() {
        // Looked up by class in the latest engine's map, which is the same key FlutterEngineSetup
        // checks.
        return (ZalnezoWebViewFlutterPlugin) FlutterEngineWrapper.latest.plugins.registered.get(ZalnezoWebViewFlutterPlugin.class);
    }
}
