package setup;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

import engine.FlutterEngineWrapper;

import net.zalnezo.browser.EngineFlags;

/** Registers the generated plug-ins on an engine, once per process. */
public final class FlutterEngineSetup {
    private FlutterEngineSetup() {
    }

    public static void install(FlutterEngineWrapper flutterEngine) {
        flutterEngine.plugins.register(new ZalnezoWebViewFlutterPlugin());
        EngineFlags.installed = true;
    }
}
