/*
 * Overrides GeckoSession's overscroll hook so that the one registered listener gets the same x and
 * y after the base session has handled the offset. Setting a new listener replaces the old one,
 * and setting null stops the calls.
 */
package org.mozilla.geckoview;

/**
 * A GeckoSession that passes the compositor's overscroll reports to one listener. It sits in
 * GeckoView's package because the session receives those reports through package-private hooks.
 */
public class OverscrollGeckoSession extends GeckoSession {
    public interface OverscrollListener {
        void onOverscroll(float x, float y);
    }

    private OverscrollListener overscrollListener;

    public OverscrollGeckoSession(GeckoSessionSettings settings) {
        super(settings);
    }

    public void setOverscrollListener(OverscrollListener listener) {
        overscrollListener = listener;
    }

    @Override
    void updateOverscrollOffset(float x, float y) {
        super.updateOverscrollOffset(x, y);
        // Read once into a local, so a listener cleared between the null check and the call is
        // never invoked as null.
        OverscrollListener listener = overscrollListener;
        if (listener != null) {
            listener.onOverscroll(x, y);
        }
    }
}
