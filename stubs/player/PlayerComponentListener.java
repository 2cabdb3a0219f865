// Stand-in for media3's player component listener (not served), under the name that the tree gives
// it: the player that it controls.
package player;

public final class PlayerComponentListener {
    public PlayerController controller;
}
