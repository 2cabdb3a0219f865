// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): the player's
// log tag, under the name that the tree uses. A plain stand-in.
package base;

public final class BaseConstants {
    public static final String TAG = "ExoPlayerImpl";

    private BaseConstants() {
    }
}
