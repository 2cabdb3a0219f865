// Stand-in for sentry-android-core's ANR watchdog (not served), under the name that the tree gives
// it: the time of its last tick (x) and whether a tick is pending (y).
package io.sentry.android.core;

import java.util.concurrent.atomic.AtomicBoolean;

public final class a {
    public volatile long x;
    public final AtomicBoolean y = new AtomicBoolean();
}
