// Stand-in for sentry-android-core's AndroidContinuousProfiler (not served): its lock and the stop
// of a chunk.
package io.sentry.android.core;

import io.sentry.util.AutoClosableReentrantLock;

public abstract class AndroidContinuousProfiler {
    public AutoClosableReentrantLock lock;

    public abstract void stop(boolean restart);
}
