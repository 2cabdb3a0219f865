// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): a video
// renderer's listener, under the name that the tree uses. A plain stand-in.
package render;

public interface RenderListener {
}
