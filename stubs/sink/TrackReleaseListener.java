// Stand-in for media3's audio sink listener (not served), under the name that the tree gives it:
// told that an audio track was released.
package sink;

public interface TrackReleaseListener {
    void onTrackReleased();
}
