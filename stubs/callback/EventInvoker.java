// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): a player
// listener event, its kind naming which listener method it calls, under the name that the tree
// uses. A plain stand-in.
package callback;

public final class EventInvoker {
    public final int kind;

    public EventInvoker(int kind) {
        this.kind = kind;
    }
}
