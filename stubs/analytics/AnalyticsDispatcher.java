// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): the player's
// analytics collector, under the name that the tree uses: its media-period queue tracker and its
// player. A plain stand-in: nothing here adds an analytics listener, so an event reaches no one.
package analytics;

import playback.PlaybackHost;

import tracking.SegmentTracker;

public class AnalyticsDispatcher {
    public SegmentTracker tracker;
    public PlaybackHost host;

    public EventTime currentEventTime() {
        return new EventTime();
    }

    public void sendEvent(EventTime eventTime, int eventFlag, Object event) {
    }
}
