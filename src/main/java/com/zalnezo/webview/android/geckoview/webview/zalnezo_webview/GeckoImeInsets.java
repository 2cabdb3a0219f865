/*
 * Keeps the frame's bottom padding equal to its original padding plus the part of the frame
 * covered by the keyboard. Attaching the web view installs a keyed insets listener and, on API 33
 * and up, an insets animation callback. Each insets delivery or frame layout change recomputes the
 * padding, except while a keyboard animation runs; then onEnd applies the settled value. Detaching
 * or dispose removes both and restores the original padding.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

final class GeckoImeInsets extends WindowInsetsAnimationCompat.Callback
        implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
    private static final String LISTENER_KEY = "zalnezo-ime-viewport";

    private final View frame;
    /**
     * Captured once at construction. Each computed padding is this value plus the keyboard
     * overlap, so a bottom padding set later by other code is replaced on the next apply.
     */
    private final int originalBottomPadding;
    private final ZalnezoWebView webView;
    private final int[] location = new int[2];
    private final Rect visibleFrame = new Rect();

    private View insetsSource;
    private WindowInsetsCompat latestInsets;
    /**
     * True from onPrepare of a keyboard animation until its onEnd. While it is set, insets are
     * still recorded but the padding is left alone.
     */
    private boolean deferred;

    public GeckoImeInsets(ZalnezoWebView webView, View frame) {
        super(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.webView = webView;
        this.frame = frame;
        originalBottomPadding = frame.getPaddingBottom();
        webView.addOnAttachStateChangeListener(this);
        frame.addOnLayoutChangeListener(this);
    }

    private void applyInsets() {
        if (latestInsets == null || insetsSource == null) return;

        int keyboardOverlap = 0;
        if (latestInsets.isVisible(WindowInsetsCompat.Type.ime())) {
            int visibleBottom;
            // On API 30 and up, the visible bottom is the window's bottom edge minus the keyboard
            // inset. Older versions use the visible display frame instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowManager windowManager = insetsSource.getContext().getSystemService(WindowManager.class);
                visibleBottom = windowManager.getCurrentWindowMetrics().getBounds().bottom
                        - latestInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            } else {
                insetsSource.getWindowVisibleDisplayFrame(visibleFrame);
                visibleBottom = visibleFrame.bottom;
            }

            frame.getLocationOnScreen(location);
            // Example: a frame at screen y 100 with height 1000 and original padding 0 ends at
            // 1100. With a visible bottom of 800, the overlap is min(1000, 300) = 300, so the
            // padding becomes 300. The clamp keeps the overlap between 0 and the unpadded height.
            int originalBottom = location[1] + frame.getHeight() - originalBottomPadding;
            keyboardOverlap = Math.max(0, Math.min(frame.getHeight() - originalBottomPadding,
                    originalBottom - visibleBottom));
        }
        setBottomPadding(originalBottomPadding + keyboardOverlap);
    }

    private void setBottomPadding(int bottom) {
        if (frame.getPaddingBottom() != bottom) {
            frame.setPadding(frame.getPaddingLeft(), frame.getPaddingTop(),
                    frame.getPaddingRight(), bottom);
        }
    }

    public void dispose() {
        // Running the detach steps first drops the insets listener and restores the original
        // padding, even while the view is still attached.
        onViewDetachedFromWindow(webView);
        webView.removeOnAttachStateChangeListener(this);
        frame.removeOnLayoutChangeListener(this);
    }

    @Override public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
            deferred = false;
            applyInsets();
        }
    }

    @Override public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Do not apply mid-animation keyboard geometry; onEnd applies the settled value.
        if (!deferred) applyInsets();
    }

    @Override public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) deferred = true;
    }

    @NonNull @Override public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets,
            @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        // Intermediate insets are ignored; the settled value is applied in onEnd.
        return insets;
    }

    @NonNull @Override public WindowInsetsAnimationCompat.BoundsCompat onStart(@NonNull WindowInsetsAnimationCompat animation,
            @NonNull WindowInsetsAnimationCompat.BoundsCompat bounds) {
        // When the keyboard starts hiding, the padding returns to its original value at the start
        // of the animation instead of waiting for onEnd.
        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0
                && latestInsets != null
                && !latestInsets.isVisible(WindowInsetsCompat.Type.ime())) {
            setBottomPadding(originalBottomPadding);
        }
        return bounds;
    }

    @Override public void onViewAttachedToWindow(View view) {
        webView.addWindowInsetsListener(LISTENER_KEY, (source, insets) -> {
            insetsSource = source;
            latestInsets = insets;
            if (!deferred) applyInsets();
            return insets;
        });
        // Below API 33 no animation callback is set here, so deferred stays false and each insets
        // delivery applies at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Receive IME animation callbacks for the frame.
            ViewCompat.setWindowInsetsAnimationCallback(frame, this);
        }
        // Asking for insets lets the newly added listener receive the current values at once
        // instead of waiting for the next change.
        webView.requestApplyInsets();
    }

    @Override public void onViewDetachedFromWindow(View view) {
        webView.removeWindowInsetsListener(LISTENER_KEY);
        ViewCompat.setWindowInsetsAnimationCallback(frame, null);
        latestInsets = null;
        insetsSource = null;
        deferred = false;
        setBottomPadding(originalBottomPadding);
    }
}
