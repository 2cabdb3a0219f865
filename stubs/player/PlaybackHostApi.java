// Stand-in for media3's Player (not served), under the name that the tree gives it where its
// current timeline is read.
package player;

public interface PlaybackHostApi {
    /**
     * Gives a plain Object, where media3's Player gives a Timeline from getCurrentTimeline.
     */
    Object getCurrentState();
}
