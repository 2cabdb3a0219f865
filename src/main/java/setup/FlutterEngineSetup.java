/*
 * install looks up the engine's registered map by plug-in class, so calling it twice on one engine
 * still registers only one ZalnezoWebViewFlutterPlugin.
 */
package setup;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

import engine.FlutterEngineWrapper;

/** Registers the generated plug-ins on an engine that lacks them, as Flutter does on each engine. */
public final class FlutterEngineSetup {
    private FlutterEngineSetup() {
    }

    public static void install(FlutterEngineWrapper flutterEngine) {
        if (!flutterEngine.plugins.registered.containsKey(ZalnezoWebViewFlutterPlugin.class)) {
            flutterEngine.plugins.register(new ZalnezoWebViewFlutterPlugin());
        }
    }
}
