// Stand-in for a media3 audio sink task (not served): tells the listener that its audio track was
// released. Kind 3 is the only kind that the tree builds.
package sink;

public final class TrackReleaseNotifier implements Runnable {
    private final TrackReleaseListener listener;

    public TrackReleaseNotifier(TrackReleaseListener listener, int kind) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onTrackReleased();
    }
}
