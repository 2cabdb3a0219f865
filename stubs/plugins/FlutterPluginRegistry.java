// Stand-in for Flutter's embedding (not served): the engine's plug-ins, keyed by class, attached
// to the engine when added and to the host activity while one is attached.
package plugins;

import android.app.Activity;
import android.util.Log;

import engine.FlutterEngineWrapper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;

import java.util.ArrayList;
import java.util.HashMap;

public final class FlutterPluginRegistry {
    public final HashMap<Class<?>, FlutterPlugin> registered = new HashMap<>();
    private final FlutterEngineWrapper engine;
    private final FlutterPlugin.FlutterPluginBinding binding;
    public FlutterEngineActivityPluginBinding activityBinding;

    public FlutterPluginRegistry(FlutterEngineWrapper engine) {
        this.engine = engine;
        this.binding = new FlutterPlugin.FlutterPluginBinding(engine.context, engine);
    }

    /**
     * Only ActivityAware plug-ins get a second attachment here, where Flutter's registry also
     * attaches service, receiver and provider aware plug-ins.
     */
    public void register(FlutterPlugin plugin) {
        if (registered.containsKey(plugin.getClass())) {
            Log.w("FlutterPluginRegistry", "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
            return;
        }
        registered.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(binding);
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /**
     * Always calls onAttachedToActivity, with no reattach-after-configuration-change path as in
     * Flutter's registry.
     */
    public void attachToActivity(Activity activity) {
        detachFromActivity();
        activityBinding = new FlutterEngineActivityPluginBinding(activity);
        for (FlutterPlugin plugin : new ArrayList<>(registered.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        for (FlutterPlugin plugin : new ArrayList<>(registered.values())) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    public void removeAll() {
        detachFromActivity();
        for (FlutterPlugin plugin : new ArrayList<>(registered.values())) {
            plugin.onDetachedFromEngine(binding);
        }
        registered.clear();
    }
}
