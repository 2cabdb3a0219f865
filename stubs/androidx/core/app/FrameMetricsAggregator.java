// Stand-in for androidx.core's FrameMetricsAggregator (not served): its implementation, the
// activities that it watches and its frame listener.
package androidx.core.app;

import android.view.Window;

import java.util.ArrayList;

public final class FrameMetricsAggregator {
    public final FrameMetricsApi24Impl instance = new FrameMetricsApi24Impl();

    public static final class FrameMetricsApi24Impl {
        public final ArrayList activities = new ArrayList();
        public Window.OnFrameMetricsAvailableListener listener;
    }
}
