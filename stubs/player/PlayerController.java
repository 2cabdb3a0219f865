// Stand-in for media3's player (not served), under the name that the tree gives it: its analytics
// collector and the update of play-when-ready with a reason.
package player;

import analytics.EventCollector;

public abstract class PlayerController {
    public EventCollector eventCollector;

    public abstract void update(int reason, boolean playWhenReady);
}
