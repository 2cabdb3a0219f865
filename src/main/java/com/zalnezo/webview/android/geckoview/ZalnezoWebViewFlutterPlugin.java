/*
 * Serves as the Flutter plugin entry point that owns every manager. On engine attach it stores the
 * binding's assets, texture registry, context and messenger in public fields, registers the
 * platform view factory, and builds each manager with itself as the argument so the manager can
 * read those fields. On engine detach it disposes each manager that exists and nulls its field.
 * The activity callbacks only track the current activity and binding, which can change or become
 * null while the engine stays attached.
 */
package com.zalnezo.webview.android.geckoview;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationBridge;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationEngine;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationTabPool;
import com.zalnezo.webview.android.geckoview.credential_database.CredentialDatabaseHandler;
import com.zalnezo.webview.android.geckoview.headless_zalnezo_webview.HeadlessZalnezoWebViewManager;
import com.zalnezo.webview.android.geckoview.zalnezo_browser.ZalnezoBrowserManager;
import com.zalnezo.webview.android.geckoview.print_job.PrintJobManager;
import com.zalnezo.webview.android.geckoview.process_global_config.ProcessGlobalConfigManager;
import com.zalnezo.webview.android.geckoview.proxy.ProxyManager;
import com.zalnezo.webview.android.geckoview.service_worker.ServiceWorkerManager;
import com.zalnezo.webview.android.geckoview.tracing.TracingControllerManager;
import com.zalnezo.webview.android.geckoview.webview.FlutterWebViewFactory;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public class ZalnezoWebViewFlutterPlugin implements FlutterPlugin, ActivityAware {
    protected static final String LOG_TAG = "ZalnezoWebViewFlutterMoz";
    /**
     * The public fields are shared state that managers read through the plugin reference they
     * receive in their constructors.
     */
    public Context applicationContext;
    /**
     * Null until onAttachedToActivity runs and again after either detach callback, so any code
     * reading it must allow for null.
     */
    public Activity activity;
    public BinaryMessenger messenger;
    /**
     * The public attach path passes null, so this stays null in the code shown here.
     */
    public FlutterView flutterView;
    public FlutterPlugin.FlutterAssets flutterAssets;
    public TextureRegistry textureRegistry;

    public PlatformUtil platformUtil;


    public WebViewFeatureManager webViewFeatureManager;

    public ZalnezoBrowserManager zalnezoBrowserManager;
    public ZalnezoWebViewManager zalnezoWebViewManager;
    public HeadlessZalnezoWebViewManager headlessZalnezoWebViewManager;

    public MyCookieManager myCookieManager;
    public MyWebStorage myWebStorage;

    public FlutterWebViewFactory flutterWebViewFactory;
    public ServiceWorkerManager serviceWorkerManager;
    public CredentialDatabaseHandler credentialDatabaseHandler;

    public WebExtensionManager webExtensionManager;
    public ProxyManager proxyManager;
    public PrintJobManager printJobManager;
    public TracingControllerManager tracingControllerManager;
    public ProcessGlobalConfigManager processGlobalConfigManager;

    /**
     * The bridge drives an automation engine that wraps the tab pool, and the pool is built from
     * the application context rather than from the plugin.
     */
    public GeckoAutomationBridge geckoAutomationBridge;
    public GeckoAutomationTabPool geckoAutomationTabPool;

    public ActivityPluginBinding activityPluginBinding;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        flutterAssets = binding.getFlutterAssets();
        textureRegistry = binding.getTextureRegistry();
        // Passes whatever the activity field holds at this moment; the activity itself is set
        // separately by the ActivityAware callbacks.
        onAttachedToEngine(binding.getApplicationContext(), binding.getBinaryMessenger(), activity, binding.getPlatformViewRegistry(), null);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The automation bridge is disposed first, while the tab pool is only dropped and gets no
        // dispose call.
        if (geckoAutomationBridge != null) {
            geckoAutomationBridge.dispose();
            geckoAutomationBridge = null;
        }
        geckoAutomationTabPool = null;
        // Each manager is disposed only if present and then nulled, so a detach after a partial
        // attach, or a second detach, skips managers that no longer exist.
        if (platformUtil != null) {
            platformUtil.dispose();
            platformUtil = null;
        }
        if (zalnezoBrowserManager != null) {
            zalnezoBrowserManager.dispose();
            zalnezoBrowserManager = null;
        }
        if (headlessZalnezoWebViewManager != null) {
            headlessZalnezoWebViewManager.dispose();
            headlessZalnezoWebViewManager = null;
        }
        // Disposing the cookie manager fails any cookie calls still waiting and disconnects its
        // extension port.
        if (myCookieManager != null) {
            myCookieManager.dispose();
            myCookieManager = null;
        }
        if (myWebStorage != null) {
            myWebStorage.dispose();
            myWebStorage = null;
        }
        if (credentialDatabaseHandler != null) {
            credentialDatabaseHandler.dispose();
            credentialDatabaseHandler = null;
        }
        if (webExtensionManager != null) {
            webExtensionManager.dispose();
            webExtensionManager = null;
        }
        if (zalnezoWebViewManager != null) {
            zalnezoWebViewManager.dispose();
            zalnezoWebViewManager = null;
        }
        if (serviceWorkerManager != null) {
            serviceWorkerManager.dispose();
            serviceWorkerManager = null;
        }
        if (webViewFeatureManager != null) {
            webViewFeatureManager.dispose();
            webViewFeatureManager = null;
        }
        if (proxyManager != null) {
            proxyManager.dispose();
            proxyManager = null;
        }
        if (printJobManager != null) {
            printJobManager.dispose();
            printJobManager = null;
        }
        if (tracingControllerManager != null) {
            tracingControllerManager.dispose();
            tracingControllerManager = null;
        }
        if (processGlobalConfigManager != null) {
            processGlobalConfigManager.dispose();
            processGlobalConfigManager = null;
        }
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Reattaching after a configuration change stores the binding and activity in the same
        // way.
        activityPluginBinding = binding;
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // This clears the same fields as a full detach; onReattachedToActivityForConfigChanges
        // restores them.
        activityPluginBinding = null;
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activityPluginBinding = binding;
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activityPluginBinding = null;
        activity = null;
    }

    /**
     * The fields are assigned before any manager is constructed, because constructors receive this
     * plugin and may read them; MyCookieManager's constructor, for example, reads messenger.
     */
    private void onAttachedToEngine(Context applicationContext, BinaryMessenger messenger, Activity activity, PlatformViewRegistry registry, FlutterView flutterView) {
        this.applicationContext = applicationContext;
        this.activity = activity;
        this.messenger = messenger;
        this.flutterView = flutterView;

        // The browser and headless managers are created before the factory is registered, and the
        // rest after it.
        zalnezoBrowserManager = new ZalnezoBrowserManager(this);
        headlessZalnezoWebViewManager = new HeadlessZalnezoWebViewManager(this);

        {
            flutterWebViewFactory = new FlutterWebViewFactory(this);

            // The registry stores the factory under this string as the platform view type.
            String viewTypeId = "com.zalnezo/zalnezo_webview_gecko";
            // registers the factory only if no factory is registered for this view type yet
            registry.registerViewFactory(viewTypeId,
                    flutterWebViewFactory);
        }

        // The managers are created in the order shown, each receiving this plugin.
        platformUtil = new PlatformUtil(this);
        zalnezoWebViewManager = new ZalnezoWebViewManager(this);
        webExtensionManager = new WebExtensionManager(this);
        myCookieManager = new MyCookieManager(this);
        myWebStorage = new MyWebStorage(this);
        serviceWorkerManager = new ServiceWorkerManager(this);
        credentialDatabaseHandler = new CredentialDatabaseHandler(this);
        webViewFeatureManager = new WebViewFeatureManager(this);
        proxyManager = new ProxyManager(this);
        printJobManager = new PrintJobManager(this);
        tracingControllerManager = new TracingControllerManager(this);
        processGlobalConfigManager = new ProcessGlobalConfigManager(this);
        geckoAutomationTabPool = new GeckoAutomationTabPool(applicationContext);
        geckoAutomationBridge = new GeckoAutomationBridge(new GeckoAutomationEngine(geckoAutomationTabPool));
        // The bridge is registered only after its engine and tab pool exist, as the last step of
        // attaching.
        geckoAutomationBridge.register();

    }
}
