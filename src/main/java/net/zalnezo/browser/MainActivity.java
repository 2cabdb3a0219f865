/*
 * Hosts the main browser Flutter engine and connects it to Android. configureFlutterEngine starts
 * the native TLS platform verifier, installs plug-ins and opens method channels for storage,
 * memory pressure, system UI, crash reporting and incoming URLs. Memory callbacks and new intents
 * push events to Dart over the stored channels. cleanUpFlutterEngine restores the system bars and
 * detaches the stored handlers. The immersive field drives applySystemUiMode, which runs again
 * when window focus returns.
 */
package net.zalnezo.browser;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import plugins.FlutterPluginRegistry;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.B0_2;
import androidx.core.view.C0_2;
import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.internal.Intrinsics;

import holder.FlutterEngineHolder;

import engine.FlutterEngineWrapper;

import app.crash.BrowserChannelHandler;
import app.crash.EngineHostActivity;

import alipay.AlipayPlugin;

import setup.FlutterEngineSetup;

import storage.ActivityStorageHandler;

import reporting.CrashChannelHandler;

public final class MainActivity extends EngineHostActivity {
    /**
     * Null until configureFlutterEngine runs and again after cleanUpFlutterEngine; onNewIntent
     * checks for null before sending.
     */
    public MethodChannel intentChannel;
    /**
     * Set in configureFlutterEngine and read by onLowMemory and onTrimMemory, which send nothing
     * while it is null.
     */
    public MethodChannel memoryChannel;
    public MethodChannel systemUiChannel;
    /**
     * Holds the data URI of the launching intent, captured once during engine configuration; later
     * URLs go to Dart through onNewIntent instead.
     */
    public String initialUrl;
    /**
     * When true, applySystemUiMode hides the system bars; cleanUpFlutterEngine resets it to false.
     */
    public boolean immersive;

    static {
        // Must complete before initializePlatformVerifier is called; if the library fails to load,
        // class initialization throws and the activity cannot be created.
        System.loadLibrary("zalnezo_ffi");
    }

    @Override
    public void configureFlutterEngine(FlutterEngineWrapper flutterEngine) {
        FlutterPluginRegistry plugins = flutterEngine.plugins;
        FlutterEngineHolder holder = flutterEngine.holder;
        Context appContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        // Configuration stops with an exception if the native verifier cannot start, so no
        // channels are registered in that case.
        if (!initializePlatformVerifier(appContext)) {
            throw new IllegalStateException("Failed to initialize Android TLS platform verifier");
        }
        // Setup registers the generated plug-ins on each engine that lacks them.
        if (!EngineFlags.installed) {
            FlutterEngineSetup.install(flutterEngine);
        }
        // Registration is keyed by plug-in class, so configuring the same engine a second time
        // does not add a duplicate of this plug-in.
        if (!plugins.registered.containsKey(AlipayPlugin.class)) {
            plugins.register(new AlipayPlugin());
        }

        BinaryMessenger messenger = holder.binaryMessenger;
        Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");
        // The storage channel runs its handler on a background task queue, so storage calls stay
        // off the platform thread; the other channels use the default queue.
        MethodChannel channel = new MethodChannel(messenger, "net.zalnezo.browser/activity_storage", StandardMethodCodec.INSTANCE, messenger.makeBackgroundTaskQueue());
        channel.setMethodCallHandler(new ActivityStorageHandler(appContext));

        // No handler is set, because this channel is only used to send onMemoryPressure events to
        // Dart.
        MethodChannel memory = new MethodChannel(messenger, "net.zalnezo.browser/memory_pressure");
        this.memoryChannel = memory;

        MethodChannel system = new MethodChannel(messenger, "net.zalnezo.browser/system_ui");
        // Handler variant 0 serves the system UI channel and variant 1 serves the intent channel;
        // both receive this activity.
        system.setMethodCallHandler(new BrowserChannelHandler(this, 0));
        this.systemUiChannel = system;

        // This channel is not kept in a field, so cleanUpFlutterEngine never detaches its handler.
        new MethodChannel(messenger, "net.zalnezo.browser/app_crash_reporting").setMethodCallHandler(new CrashChannelHandler(9));

        MethodChannel channel2 = new MethodChannel(messenger, "net.zalnezo.browser/intent");
        channel2.setMethodCallHandler(new BrowserChannelHandler(this, 1));
        this.intentChannel = channel2;
        Intent intent = getIntent();
        // Only a launch that carries a data URI sets initialUrl; otherwise the previous value
        // stays.
        String dataString = intent != null ? intent.getDataString() : null;
        if (dataString != null) {
            initialUrl = dataString;
        }

    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngineWrapper flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // immersive is reset before applySystemUiMode runs, so the bars are shown again before the
        // handlers are detached.
        immersive = false;
        applySystemUiMode();
        MethodChannel sysUi = systemUiChannel;
        if (sysUi != null) {
            sysUi.setMethodCallHandler(null);
        }
        systemUiChannel = null;
        MethodChannel intent = intentChannel;
        if (intent != null) {
            intent.setMethodCallHandler(null);
        }
        intentChannel = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MethodChannel memory = memoryChannel;
        if (memory != null) {
            memory.invokeMethod("onMemoryPressure", "critical", null);
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);


        String value;

        // Levels at or above TRIM_MEMORY_BACKGROUND (40), such as MODERATE 60 or COMPLETE 80, and
        // RUNNING_CRITICAL (15) map to critical. RUNNING_LOW (10) and RUNNING_MODERATE (5) map to
        // moderate. Any other level, such as UI_HIDDEN (20), sends nothing.
        if (level >= TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            value = "critical";

        } else if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_MODERATE) {
            value = "moderate";

        } else {
            return;

        }

        MethodChannel memory = memoryChannel;
        if (memory != null) {
            memory.invokeMethod("onMemoryPressure", value, null);
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent. Only intents with a data
        // string reach Dart, and they are dropped while intentChannel is null.
        setIntent(intent);
        String dataString = intent.getDataString();
        if (dataString != null) {
            MethodChannel intent2 = intentChannel;
            if (intent2 != null) {
                intent2.invokeMethod("onUrlReceived", dataString, null);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hidden bars are applied again each time focus returns; nothing happens while immersive
        // is false.
        if (hasFocus && immersive) {
            applySystemUiMode();
        }
    }

    // Hides the system bars in immersive mode and shows them otherwise.
    public final void applySystemUiMode() {
        Window window = getWindow();
        final View content = getWindow().getDecorView();
        SoftwareKeyboardControllerCompat keyboardController = new SoftwareKeyboardControllerCompat(content);
        WindowInsetsControllerCompat.Impl ctrl;
        // API 35 and above use C0_2. API 30 to 34 use B0_2 with mode 1, and older releases use
        // B0_2 with mode 0.
        if (Build.VERSION.SDK_INT >= 35) {
            ctrl = new C0_2(window, keyboardController, 1);
        } else if (Build.VERSION.SDK_INT >= 30) {
            ctrl = new B0_2(window, keyboardController, 1);
        } else {
            ctrl = new B0_2(window, keyboardController, 0);
        }
        if (immersive) {
            // Immersive mode shows transient bars on a swipe and hides the bars; otherwise the bars
            // are shown and the default behaviour is set.
            ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            ctrl.hide();
        } else {
            ctrl.show();
            ctrl.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
        }
    }

    /**
     * Resolved from the zalnezo_ffi library loaded in the static initializer.
     */
    private final native boolean initializePlatformVerifier(Context context);


}
