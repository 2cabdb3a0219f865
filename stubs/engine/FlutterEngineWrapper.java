// Stand-in for Flutter's engine (not served): one engine with its plug-ins, messenger, renderer
// and platform views. Dart is played by DartSide. Engines with a key are cached until destroyed.
package engine;

import android.app.Activity;
import android.content.Context;

import holder.FlutterEngineHolder;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.util.HashMap;
import java.util.Map;

import plugins.FlutterPluginRegistry;

public final class FlutterEngineWrapper {
    public static final Map<String, FlutterEngineWrapper> cache = new HashMap<>();
    /** The engine that was created last; the start and tests reach Dart through it. */
    public static volatile FlutterEngineWrapper latest;

    public final Context context;
    public final DartSide dart = new DartSide();
    public final FlutterEngineHolder holder;
    public final FlutterRenderer renderer = new FlutterRenderer();
    public final PlatformViews platformViews = new PlatformViews(this);
    public final FlutterPluginRegistry plugins;
    public Activity activity;
    public boolean destroyed;

    public FlutterEngineWrapper(Context context) {
        this.context = context.getApplicationContext();
        this.holder = new FlutterEngineHolder(new DartMessenger(dart));
        dart.messenger = holder.binaryMessenger;
        this.plugins = new FlutterPluginRegistry(this);
        latest = this;
    }

    public void runEntrypoint(String entrypoint) {
        if (dart.entrypoint == null) {
            dart.entrypoint = entrypoint;
        }
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        plugins.attachToActivity(activity);
    }

    public void detachFromActivity() {
        plugins.detachFromActivity();
        this.activity = null;
    }

    public void destroy() {
        platformViews.disposeAll();
        plugins.removeAll();
        holder.binaryMessenger.shutDown();
        // Destroying also drops the engine from the cache here; Flutter's FlutterEngine.destroy
        // leaves FlutterEngineCache as it is.
        cache.values().remove(this);
        destroyed = true;
    }
}
