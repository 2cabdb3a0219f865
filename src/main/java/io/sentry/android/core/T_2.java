package io.sentry.android.core;

import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

// Static helpers around the media metrics builder APIs.
public abstract class T_2 {

    /**
     * These builder classes exist only from API 31, so callers must check the SDK level before
     * using any helper here.
     */
    public static void v(PlaybackMetrics.Builder builder, long amount) {
        builder.setNetworkBytesRead(amount);
    }

    /**
     * Returns the builder for chaining. The void helpers drop it, so their calls cannot be
     * chained.
     */
    public static PlaybackMetrics.Builder i(PlaybackMetrics.Builder builder) {
        return builder.setPlayerName("AndroidXMedia3");
    }

    /**
     * The version is a fixed string, not read from the running library.
     */
    public static PlaybackMetrics.Builder s(PlaybackMetrics.Builder builder) {
        return builder.setPlayerVersion("1.9.3");
    }

    public static void n(PlaybackMetrics.Builder builder, int type) {
        builder.setDrmType(type);
    }

    public static void B(PlaybackMetrics.Builder builder, int frames) {
        builder.setVideoFramesPlayed(frames);
    }

    public static void y(PlaybackMetrics.Builder builder, int frames) {
        builder.setVideoFramesDropped(frames);
    }

    public static void u(PlaybackMetrics.Builder builder, int count) {
        builder.setAudioUnderrunCount(count);
    }

    public static void o(PlaybackMetrics.Builder builder, long duration) {
        builder.setNetworkTransferDurationMillis(duration);
    }

    /**
     * The sample MIME type is set here, and the container type is set in q.
     */
    public static void x(TrackChangeEvent.Builder builder, String sampleMimeType) {
        builder.setSampleMimeType(sampleMimeType);
    }

    public static void q(TrackChangeEvent.Builder builder, String mimeType) {
        builder.setContainerMimeType(mimeType);
    }

    public static void A(TrackChangeEvent.Builder builder, String codec) {
        builder.setCodecName(codec);
    }

    public static void w(TrackChangeEvent.Builder builder, int bitrate) {
        builder.setBitrate(bitrate);
    }

    public static void z(TrackChangeEvent.Builder builder, int width) {
        builder.setWidth(width);
    }

    public static void C(TrackChangeEvent.Builder builder, int height) {
        builder.setHeight(height);
    }

    public static void D(TrackChangeEvent.Builder builder, int channels) {
        builder.setChannelCount(channels);
    }

    public static void p(TrackChangeEvent.Builder builder, int reason) {
        builder.setTrackChangeReason(reason);
    }
}
