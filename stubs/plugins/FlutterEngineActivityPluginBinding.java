// Stand-in for Flutter's embedding (not served): the engine's activity binding, which holds the
// host activity and the plug-ins' permission and activity result listeners.
package plugins;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps only the activity and the permission and activity result listeners, where Flutter's
 * binding also keeps new-intent, user-leave-hint, window-focus and save-state listeners and a
 * lifecycle.
 */
public final class FlutterEngineActivityPluginBinding implements ActivityPluginBinding {
    private final Activity activity;
    private final HashSet<PluginRegistry.RequestPermissionsResultListener> permissionResults = new HashSet<>();
    private final HashSet<PluginRegistry.ActivityResultListener> results = new HashSet<>();

    public FlutterEngineActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionResults.add(listener);
    }

    @Override
    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionResults.remove(listener);
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        results.add(listener);
    }

    @Override
    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        results.remove(listener);
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        for (PluginRegistry.RequestPermissionsResultListener l : new ArrayList<>(permissionResults)) {
            handled = l.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(results)) {
            handled = l.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }
}
