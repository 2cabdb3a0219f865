// Stand-in for androidx.core's FrameMetricsAggregator (not served): its state (a), the activities
// that it watches and its frame listener.
package androidx.core.app;

import frames.FrameState;

public final class FrameMetricsAggregator {
    public final FrameState a = new FrameState();
}
