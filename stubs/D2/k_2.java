// Stand-in for Flutter's embedding (not served): the engine's activity binding, under the name
// that the tree reads its activity (a) and permission listeners (c) through.
package D2;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashSet;

public final class k_2 implements ActivityPluginBinding {
    public final Activity a;
    public final HashSet<PluginRegistry.RequestPermissionsResultListener> c = new HashSet<>();
    private final HashSet<PluginRegistry.ActivityResultListener> results = new HashSet<>();

    public k_2(Activity activity) {
        this.a = activity;
    }

    @Override
    public Activity getActivity() {
        return a;
    }

    @Override
    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        c.add(listener);
    }

    @Override
    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        c.remove(listener);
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
        for (PluginRegistry.RequestPermissionsResultListener l : new ArrayList<>(c)) {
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
