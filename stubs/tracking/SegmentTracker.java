// Stand-in for media3's analytics media-period queue tracker (not served), under the name that the
// tree gives it: the queue of media periods, the first, reading and current ones and the period
// holder. A plain stand-in: no media plays here, so no period is current and a timeline changes
// nothing.
package tracking;

import com.google.common.collect.ImmutableList;

import media.MediaSegment;

import playback.PlaybackConfig;
import playback.PlaybackHost;

public class SegmentTracker {
    public ImmutableList<MediaSegment> queue;
    public MediaSegment first;
    public MediaSegment reading;
    public MediaSegment current;
    public PlaybackConfig config;

    public static MediaSegment findCurrent(PlaybackHost host, ImmutableList<MediaSegment> queue, MediaSegment first,
            PlaybackConfig config) {
        return null;
    }

    public void update(Object timeline) {
    }
}
