// Stand-in for sentry-android-core's continuous profiler (not served), under the name that the tree
// gives it: its lock and the stop of a chunk (k).
package io.sentry.android.core;

import io.sentry.util.AutoClosableReentrantLock;

public abstract class m0_2 {
    public AutoClosableReentrantLock lock;

    public abstract void k(boolean restart);
}
