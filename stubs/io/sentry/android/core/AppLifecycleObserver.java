// Stand-in for sentry-android-core's app-lifecycle observer (not served).
package io.sentry.android.core;

import androidx.lifecycle.LifecycleObserver;

public abstract class AppLifecycleObserver implements LifecycleObserver {
}
