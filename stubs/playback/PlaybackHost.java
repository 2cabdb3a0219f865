// Stand-in for media3's Player (not served), under the name that the tree gives it where the
// analytics collector holds it.
package playback;

/**
 * Declares none of the methods of media3's Player.
 */
public interface PlaybackHost {
}
