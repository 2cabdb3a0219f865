/*
 * Hosts a separate Flutter engine for Custom Tabs launches, with Dart starting at customTabsMain.
 * configureFlutterEngine installs plug-ins and opens the storage channel. It then rebuilds the
 * caller's session from the intent extras, keeps that session's callback, and opens the
 * custom_tabs channel, whose handler receives this activity. While the callback is set, onPause
 * and onResume report the tab as hidden and shown. cleanUpFlutterEngine detaches the channel and
 * drops the callback.
 */
package net.zalnezo.browser.customtabs;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import net.zalnezo.browser.EngineFlags;

import setup.FlutterEngineSetup;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import android.support.customtabs.ICustomTabsCallback;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import holder.FlutterEngineHolder;

import androidx.browser.customtabs.CustomTabsCallback;

import engine.FlutterEngineWrapper;

import app.crash.EngineHostActivity;

import storage.ActivityStorageHandler;

import androidx.browser.customtabs.CustomTabsSessionToken;

import bundles.BundleUtils;

public final class CustomTabActivity extends EngineHostActivity {
    public CustomTabsCallback callback;
    public MethodChannel customTabsChannel;

    @Override
    public String getDartEntrypoint() {
        return "customTabsMain";
    }

    /**
     * Returns the caller's menu item entries, or an empty list when there are no extras or no such
     * entry; API 34 and above read them through BundleUtils.
     */
    public final List getMenuItems() {
        Bundle extras = getIntent().getExtras();
        ArrayList list = null;
        if (extras != null) {
            if (Build.VERSION.SDK_INT >= 34) {
                list = BundleUtils.getMenuItems(extras);
            } else {
                list = extras.getParcelableArrayList("android.support.customtabs.extra.MENU_ITEMS");
            }
            if (list != null) {
                return list;
            }
        }
        return CollectionsKt.emptyList();
    }

    @Override
    public void configureFlutterEngine(FlutterEngineWrapper flutterEngineWrapper) {
        Intrinsics.checkNotNullParameter(flutterEngineWrapper, "flutterEngine");
        if (!EngineFlags.installed) {
            FlutterEngineSetup.install(flutterEngineWrapper);
        }
        Context appContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        FlutterEngineHolder holder = flutterEngineWrapper.holder;
        BinaryMessenger messenger = holder.binaryMessenger;
        Intrinsics.checkNotNullExpressionValue(messenger, "getBinaryMessenger(...)");
        // As in the main activity, storage calls run on a background task queue rather than the
        // platform thread.
        MethodChannel channel = new MethodChannel(messenger, "net.zalnezo.browser/activity_storage", StandardMethodCodec.INSTANCE, messenger.makeBackgroundTaskQueue());
        channel.setMethodCallHandler(new ActivityStorageHandler(appContext));

        CustomTabsSessionToken session;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A session token needs either the callback binder or the session-id PendingIntent. With
        // neither, or with no extras at all, there is no session.
        if (extras == null) { session = null; } else {
            IBinder binder = extras.getBinder("android.support.customtabs.extra.SESSION");
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("android.support.customtabs.extra.SESSION_ID");
            if (binder != null || pendingIntent != null) {
                ICustomTabsCallback providerSession = binder == null ? null : ICustomTabsCallback.Stub.asInterface(binder);
                session = new CustomTabsSessionToken(providerSession, pendingIntent);
            } else {
                session = null;
            }
        }
        // Null when no session was found, in which case onPause and onResume send nothing.
        this.callback = session != null ? session.callback : null;
        MethodChannel channel2 = new MethodChannel(messenger, "net.zalnezo.browser/custom_tabs");
        // The channel is kept in customTabsChannel so that cleanup can detach its handler.
        channel2.setMethodCallHandler(new CustomTabsChannelHandler(this, 19));
        this.customTabsChannel = channel2;
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngineWrapper flutterEngineWrapper) {
        Intrinsics.checkNotNullParameter(flutterEngineWrapper, "flutterEngine");
        MethodChannel customTabsChannel = this.customTabsChannel;
        if (customTabsChannel != null) {
            customTabsChannel.setMethodCallHandler(null);
        }

        this.customTabsChannel = null;
        // Clearing the callback stops onPause and onResume from reporting after cleanup.
        this.callback = null;
    }

    // Accepts only http and https URLs that have a host.
    public static final Uri parseHttpUri(String str) {
        // Null input throws IllegalArgumentException rather than NullPointerException.
        if (str == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        Uri parse = Uri.parse(str);
        List listOf = ArraysKt.asList(new String[]{"http", "https"});
        String scheme = parse.getScheme();
        if (!CollectionsKt.contains(listOf, scheme)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String host = parse.getHost();
        if (host == null || host.length() == 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return parse;
    }

    @Override
    public void onPause() {
        CustomTabsCallback callback = this.callback;
        if (callback != null) {
            // TAB_HIDDEN is sent before the superclass pauses; TAB_SHOWN is sent only after the
            // superclass resumes.
            callback.onNavigationEvent(CustomTabsCallback.TAB_HIDDEN, null);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        CustomTabsCallback callback = this.callback;
        if (callback != null) {
            callback.onNavigationEvent(CustomTabsCallback.TAB_SHOWN, null);
        }

    }

}
