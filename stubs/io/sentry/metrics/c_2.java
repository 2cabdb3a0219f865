// Stand-in for a media3 audio sink task (not served), under the name that the tree gives it (not a
// Sentry class): tells the listener that its audio track was released. Kind 3 is the only kind that
// the tree builds.
package io.sentry.metrics;

import sink.TrackReleaseListener;

public final class c_2 implements Runnable {
    private final TrackReleaseListener listener;

    public c_2(TrackReleaseListener listener, int kind) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onTrackReleased();
    }
}
