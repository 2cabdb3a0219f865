// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): the player's
// listeners, which the tree reaches only through a field. A plain stand-in: nothing here adds a
// listener, so an event reaches no one.
package callback;

public class ListenerSet {
    public void sendEvent(int eventFlag, EventInvoker event) {
    }
}
