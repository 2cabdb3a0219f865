// Stand-in for GeckoView (not served): the HLS player's interface, only what the app names.
package org.mozilla.gecko.media;

public interface BaseHlsPlayer {
    /** Told when a player's resource loads or fails. */
    interface ResourceCallbacks {
    }
}
