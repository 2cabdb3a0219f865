// Stand-in for sentry-android-core's app-lifecycle observer (not served), under the name that the
// tree gives it.
package io.sentry.android.core;

import androidx.lifecycle.LifecycleObserver;

public abstract class E_2 implements LifecycleObserver {
}
