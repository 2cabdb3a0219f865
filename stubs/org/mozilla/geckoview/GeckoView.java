// Stand-in for GeckoView (not served): the view that shows a session. Nothing is drawn, so a
// capture is a blank bitmap of the view's size. Its display is the texture back end's: a
// TextureView child sized with the view, over a DisplayTexture.
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    protected GeckoSession mSession;

    public GeckoView(Context context) {
        super(context);
        TextureView display = new TextureView(context);
        display.setSurfaceTexture(new DisplayTexture());
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSession(GeckoSession session) {
        if (mSession != null && mSession != session && mSession.isOpen()) {
            throw new IllegalStateException("Current session is open");
        }
        mSession = session;
    }

    public GeckoSession getSession() {
        return mSession;
    }

    /**
     * This stub only clears the field, while GeckoView also takes its display back from the
     * session before letting the session go.
     */
    public GeckoSession releaseSession() {
        GeckoSession session = mSession;
        mSession = null;
        return session;
    }

    public GeckoResult<Bitmap> capturePixels() {
        if (mSession == null || getWidth() <= 0 || getHeight() <= 0) {
            return GeckoResult.fromException(new IllegalStateException("Display not attached"));
        }
        return GeckoResult.fromValue(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888));
    }
}
