// Stand-in for sentry-android-core's Perfetto result consumer (not served), under the name that the
// tree gives it. The profiler's results are not rebuilt, so it takes them and keeps nothing.
package io.sentry.android.core;

import java.util.function.Consumer;

public final class n0_2 implements Consumer<Object> {
    public final p0_2 profiler;

    public n0_2(p0_2 profiler) {
        this.profiler = profiler;
    }

    @Override
    public void accept(Object result) {
    }
}
