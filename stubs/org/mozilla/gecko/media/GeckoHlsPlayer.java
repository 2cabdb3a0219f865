// Stand-in for GeckoView (not served): the HLS player, only the member that the app calls. No
// media plays here: the player keeps the resource and its callbacks.
package org.mozilla.gecko.media;

public class GeckoHlsPlayer implements BaseHlsPlayer {
    String url;
    ResourceCallbacks callbacks;

    public static void c(GeckoHlsPlayer player, BaseHlsPlayer.ResourceCallbacks callbacks, String url) {
        player.callbacks = callbacks;
        player.url = url;
    }
}
