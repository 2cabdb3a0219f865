// Stand-in for sentry-android-core's frames tracker (not served), under the name that the tree
// gives it: the lazily made FrameMetricsAggregator that it holds.
package metrics;

public final class FrameTracker {
    public Object aggregatorHolder;
}
