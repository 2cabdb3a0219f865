/*
 * Static one-call helpers that each set one field on a PlaybackMetrics.Builder or
 * TrackChangeEvent.Builder passed in. The builder is changed in place, and only the player name
 * and player version helpers hand it back to the caller.
 */
package io.sentry.android.core;

import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

// Static helpers around the media metrics builder APIs.
public abstract class MediaMetricsHelpers {

    /**
     * These builder classes exist only from API 31, so callers must check the SDK level before
     * using any helper here.
     */
    public static void setNetworkBytesRead(PlaybackMetrics.Builder builder, long amount) {
        // A second call on the same builder replaces the first amount rather than adding to it.
        builder.setNetworkBytesRead(amount);
    }

    /**
     * Returns the builder for chaining. The void helpers drop it, so their calls cannot be
     * chained.
     */
    public static PlaybackMetrics.Builder setPlayerName(PlaybackMetrics.Builder builder) {
        return builder.setPlayerName("AndroidXMedia3");
    }

    /**
     * The version is a fixed string, not read from the running library.
     */
    public static PlaybackMetrics.Builder setPlayerVersion(PlaybackMetrics.Builder builder) {
        return builder.setPlayerVersion("1.9.3");
    }

    /**
     * type is passed through unchecked, so it must be one of the platform's PlaybackMetrics DRM
     * type constants.
     */
    public static void setDrmType(PlaybackMetrics.Builder builder, int type) {
        builder.setDrmType(type);
    }

    public static void setVideoFramesPlayed(PlaybackMetrics.Builder builder, int frames) {
        builder.setVideoFramesPlayed(frames);
    }

    /**
     * Each call overwrites the count, and nothing here checks it against the frames played.
     */
    public static void setVideoFramesDropped(PlaybackMetrics.Builder builder, int frames) {
        builder.setVideoFramesDropped(frames);
    }

    public static void setAudioUnderrunCount(PlaybackMetrics.Builder builder, int count) {
        builder.setAudioUnderrunCount(count);
    }

    /**
     * duration is in milliseconds, matching the builder method it calls.
     */
    public static void setNetworkTransferDurationMillis(PlaybackMetrics.Builder builder, long duration) {
        builder.setNetworkTransferDurationMillis(duration);
    }

    /**
     * The sample MIME type is set here, and the container type is set in setContainerMimeType.
     */
    public static void setSampleMimeType(TrackChangeEvent.Builder builder, String sampleMimeType) {
        builder.setSampleMimeType(sampleMimeType);
    }

    public static void setContainerMimeType(TrackChangeEvent.Builder builder, String mimeType) {
        builder.setContainerMimeType(mimeType);
    }

    public static void setCodecName(TrackChangeEvent.Builder builder, String codec) {
        builder.setCodecName(codec);
    }

    /**
     * Bitrate, width, height and channel count are all forwarded as given, with no range checks.
     */
    public static void setBitrate(TrackChangeEvent.Builder builder, int bitrate) {
        builder.setBitrate(bitrate);
    }

    public static void setWidth(TrackChangeEvent.Builder builder, int width) {
        builder.setWidth(width);
    }

    public static void setHeight(TrackChangeEvent.Builder builder, int height) {
        builder.setHeight(height);
    }

    public static void setChannelCount(TrackChangeEvent.Builder builder, int channels) {
        builder.setChannelCount(channels);
    }

    /**
     * reason must be one of TrackChangeEvent's reason constants, because it is not validated here.
     */
    public static void setTrackChangeReason(TrackChangeEvent.Builder builder, int reason) {
        builder.setTrackChangeReason(reason);
    }
}
