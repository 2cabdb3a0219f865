// Stand-in for sentry-android-core's Perfetto profiler (not served): its logger, lock, pending result
// consumer and recorder.
package io.sentry.android.core;

import io.sentry.ILogger;

import java.util.function.Consumer;

public final class PerfettoProfiler {
    public ILogger logger;
    public final Object lock = new Object();
    public Consumer pendingResult;
    public io.sentry.android.core.internal.profiling.ProfileRecorder recorder;
}
