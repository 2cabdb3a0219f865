// Stand-in for androidx.core's FrameMetricsAggregator state (not served), under the name that the
// tree gives it: weak references to the watched activities and the listener hooked on them.
package frames;

import java.util.ArrayList;

import listeners.FrameListener;

public final class FrameState {
    public final ArrayList activities = new ArrayList();
    public FrameListener listener;
}
