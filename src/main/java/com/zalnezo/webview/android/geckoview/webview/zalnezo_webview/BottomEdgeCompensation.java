package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

/**
 * Tracks a temporary correction engaged by a downward over-scroll. reset() leaves it suppressed
 * until the next beginGesture, so one touch stream engages it at most once.
 */
final class BottomEdgeCompensation {
    private boolean active;
    private float downX;
    private float downY;
    private boolean suppressed;

    public BottomEdgeCompensation() {}

    /** Starts a new touch stream and clears any suppression left from the previous one. */
    public void beginGesture(float x, float y) {
        downX = x;
        downY = y;
        suppressed = false;
    }

    /** Returns the non-negative offset while compensation is active, otherwise 0. */
    public int offset(int scrollX) {
        return active ? Math.max(0, scrollX) : 0;
    }

    /**
     * Engages on a positive over-scroll with a positive vertical range, unless already active or
     * suppressed for this stream. Returns whether it engaged.
     */
    public boolean onOverscroll(float unconsumedY, int verticalRange) {
        if (unconsumedY <= 0 || verticalRange <= 0 || active || suppressed) return false;
        active = true;
        return true;
    }

    /** Stops our correction and prevents this stream from immediately re-engaging it. */
    public void reset() {
        active = false;
        suppressed = true;
    }

    /**
     * Removes our temporary compensation once the touch becomes a mostly vertical drag beyond the
     * touch slop. Returns whether the geometry changed; callers must consult offset() after it.
     */
    public boolean retractOnDrag(float x, float y, float touchSlop) {
        float dx = x - downX;
        float dy = y - downY;
        // Retracts only when the drag moves down past the slop and further down than sideways. For
        // example, dx 3, dy 20, slop 8 retracts; dx 25, dy 20 does not.
        if (!active || dy <= touchSlop || dy <= Math.abs(dx)) return false;
        reset();
        return true;
    }
}
