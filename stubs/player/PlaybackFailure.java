// Stand-in for media3's ExoPlaybackException (not served), under the name that the tree gives it.
package player;

/**
 * Extends Exception directly with no type or renderer fields, unlike media3's
 * ExoPlaybackException.
 */
public class PlaybackFailure extends Exception {
}
