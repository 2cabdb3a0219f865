// Stand-in for androidx.core's FrameMetricsAggregator listener (not served), under the name that
// the tree gives it.
package listeners;

import android.view.Window;

public interface FrameListener extends Window.OnFrameMetricsAvailableListener {
}
