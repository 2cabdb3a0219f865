// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): the analytics
// event that a video's first frame was rendered. A plain stand-in.
package analytics;

public final class RenderedFirstFrameEvent {
    public final EventTime eventTime;
    public final Object output;
    public final long renderTimeMs;

    public RenderedFirstFrameEvent(EventTime eventTime, Object output, long renderTimeMs) {
        this.eventTime = eventTime;
        this.output = output;
        this.renderTimeMs = renderTimeMs;
    }
}
