// Stand-in for sentry-android-core's Perfetto profiler (not served), under the name that the tree
// gives it: its logger (a), lock (e), pending result consumer (g) and recorder (i).
package io.sentry.android.core;

import io.sentry.ILogger;

import java.util.function.Consumer;

public final class p0_2 {
    public ILogger a;
    public final Object e = new Object();
    public Consumer g;
    public io.sentry.android.core.internal.profiling.a i;
}
