// Stand-in for media3 ExoPlayer (an AAR, not served as a jar; GeckoView bundles one): the analytics
// event that a video's first frame was rendered, under the name that the tree gives it (split from
// io.sentry.android.core.Y_2, an unrelated class under the same name). A plain stand-in.
package analytics;

public final class Y_2 {
    public final EventTime eventTime;
    public final Object output;
    public final long renderTimeMs;

    public Y_2(EventTime eventTime, Object output, long renderTimeMs) {
        this.eventTime = eventTime;
        this.output = output;
        this.renderTimeMs = renderTimeMs;
    }
}
