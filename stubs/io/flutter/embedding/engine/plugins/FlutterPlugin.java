// Stand-in for Flutter's embedding (not served): a plug-in and what the engine hands it.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import engine.FlutterEngineWrapper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

/**
 * The plug-in's attach and detach hooks, and a binding whose getters hand out the wrapped engine's
 * messenger, renderer and platform-view registry.
 */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    interface FlutterAssets {
        String getAssetFilePathByName(String assetFileName);
    }

    class FlutterPluginBinding {
        private final Context applicationContext;
        private final FlutterEngineWrapper engine;

        public FlutterPluginBinding(Context applicationContext, FlutterEngineWrapper engine) {
            this.applicationContext = applicationContext;
            this.engine = engine;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return engine.holder.binaryMessenger;
        }

        public TextureRegistry getTextureRegistry() {
            return engine.renderer;
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return engine.platformViews;
        }

        public FlutterAssets getFlutterAssets() {
            return name -> "flutter_assets/" + name;
        }
    }
}
