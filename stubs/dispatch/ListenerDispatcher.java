// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): the video
// renderer's event dispatcher and the listener it calls, under the names that the tree uses. A
// plain stand-in.
package dispatch;

import render.RenderListener;

public class ListenerDispatcher {
    public RenderListener listener;
}
