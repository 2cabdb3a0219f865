/*
 * Installs crash reporting once per process when the application starts. The installed flag guards
 * against repeats. The shared CrashReporter then receives the context, a report store and a
 * capture object built around collectSnapshot. Lifecycle logging and a default uncaught-exception
 * handler that wraps the previous one are registered, and a task is queued on the reporter's
 * scheduler.
 */
package net.zalnezo.browser;

import app.storage.CrashReportStore;

import tasks.CrashHandler;

import android.app.Application;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import app.crash.CrashCaptureSupplier;
import app.crash.ActivityLifecycleLogger;
import app.crash.CrashReporter;
import app.crash.AppCrashReporter;
import app.crash.UncaughtExceptionReporter;

public final class ZalnezoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        final CrashReporter crashReporter = CrashReporter.INSTANCE;
        // Returning early keeps a second call from replacing the store or wrapping the exception
        // handler twice.
        if (CrashReporter.installed) return;
        CrashReporter.installed = true;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        CrashReporter.context = applicationContext;
        CrashReportStore store = CrashReporter.store = new CrashReportStore(applicationContext, 24);
        CrashReporter.nativeCapture = new AppCrashReporter(this, store, new CrashCaptureSupplier(0, crashReporter, CrashReporter.class, "collectSnapshot", "collectSnapshot()Lorg/json/JSONObject;", 0));
        registerActivityLifecycleCallbacks(new ActivityLifecycleLogger());
        // The previous default handler, which may be null, is passed into the wrapper.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter(defaultUncaughtExceptionHandler, 1));
        CrashReporter.scheduler.execute(new CrashHandler(4));
    }
}
