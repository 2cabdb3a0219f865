/*
 * Forwards activity lifecycle events to CrashReporter.recordLifecycle as short labels: created,
 * started, resumed, paused, stopped and destroyed. Each callback makes exactly one call with the
 * activity and its label.
 */
package app.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {
    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        // Labels are fixed strings, so a log reader can match on them exactly.
        CrashReporter.recordLifecycle(activity, "created");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        CrashReporter.recordLifecycle(activity, "destroyed");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        CrashReporter.recordLifecycle(activity, "paused");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        CrashReporter.recordLifecycle(activity, "resumed");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // Saving state is not recorded.
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        CrashReporter.recordLifecycle(activity, "started");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        CrashReporter.recordLifecycle(activity, "stopped");
    }
}
