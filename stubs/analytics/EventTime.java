// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): the time of an
// analytics event, under the name that the tree uses. A plain stand-in; no media plays here.
package analytics;

public final class EventTime {
}
