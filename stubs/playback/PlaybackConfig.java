// Stand-in for media3's Timeline.Period (not served), under the name that the tree gives it.
package playback;

/**
 * Unlike media3's Timeline.Period, it holds no fields and no methods.
 */
public class PlaybackConfig {
}
