// Stand-in for GeckoView (not served): a session's media controls. No media plays here, so the
// mute state is only kept.
package org.mozilla.geckoview;

public class MediaSession {
    final GeckoSession session;
    boolean muted;

    protected MediaSession(GeckoSession session) {
        this.session = session;
    }

    public void muteAudio(boolean mute) {
        muted = mute;
    }
}
