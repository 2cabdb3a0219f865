// Stand-in for sentry-android-core's Perfetto result consumer (not served). The profiler's results
// are not rebuilt, so it takes them and keeps nothing.
package io.sentry.android.core;

import java.util.function.Consumer;

public final class PerfettoResultConsumer implements Consumer<Object> {
    public final PerfettoProfiler profiler;

    public PerfettoResultConsumer(PerfettoProfiler profiler) {
        this.profiler = profiler;
    }

    @Override
    public void accept(Object result) {
    }
}
