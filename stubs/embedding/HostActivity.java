// Stand-in for Flutter's activity host (not served). On create it takes the cached engine for
// getEngineKey() or makes one, attaches it to this activity, lets the subclass configure it and
// runs getDartEntrypoint(); on destroy it cleans up, detaches, and destroys the engine when
// shouldDestroyEngineWithActivity() says so.
package embedding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import engine.FlutterEngineWrapper;

public abstract class HostActivity extends Activity {
    protected FlutterEngineWrapper flutterEngine;

    public String getEngineKey() {
        return null;
    }

    public String getDartEntrypoint() {
        return "main";
    }

    /**
     * Always true in this stub; Flutter's activity by default keeps a cached engine alive and
     * destroys only an engine it made itself.
     */
    public boolean shouldDestroyEngineWithActivity() {
        return true;
    }

    public void configureFlutterEngine(FlutterEngineWrapper flutterEngine) {}

    public void cleanUpFlutterEngine(FlutterEngineWrapper flutterEngine) {}

    public FlutterEngineWrapper getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getEngineKey();
        FlutterEngineWrapper engine = key != null ? FlutterEngineWrapper.cache.get(key) : null;
        // Here a key with no cached engine makes a new engine and caches it; Flutter's activity
        // throws an IllegalStateException instead.
        if (engine == null) {
            engine = new FlutterEngineWrapper(this);
            if (key != null) {
                FlutterEngineWrapper.cache.put(key, engine);
            }
        }
        flutterEngine = engine;
        engine.attachToActivity(this);
        configureFlutterEngine(engine);
        engine.runEntrypoint(getDartEntrypoint());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterEngine != null && flutterEngine.plugins.activityBinding != null) {
            flutterEngine.plugins.activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null && flutterEngine.plugins.activityBinding != null) {
            flutterEngine.plugins.activityBinding.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        FlutterEngineWrapper engine = flutterEngine;
        if (engine != null) {
            cleanUpFlutterEngine(engine);
            engine.detachFromActivity();
            if (shouldDestroyEngineWithActivity()) {
                engine.destroy();
            }
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
