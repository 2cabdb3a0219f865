// Stand-in for media3's player component listener (not served), under the name that the tree gives
// it: its own listener on the renderers, the player it belongs to and the controller it drives.
package player;

import render.RenderListener;

public final class PlayerComponentListener implements RenderListener {
    public PlayerController controller;
    public PlayerCore player;
}
