// Stand-in for androidx.core (not served): an insets animation, its bounds and the callback that
// follows it.
package androidx.core.view;

import android.view.animation.Interpolator;

import graphics.InsetValues;

import java.util.List;

public final class WindowInsetsAnimationCompat {
    private final int typeMask;
    private final Interpolator interpolator;
    private float fraction;

    /**
     * durationMillis is dropped here; androidx keeps it for getDurationMillis.
     */
    public WindowInsetsAnimationCompat(int typeMask, Interpolator interpolator, long durationMillis) {
        this.typeMask = typeMask;
        this.interpolator = interpolator;
    }

    public int getTypeMask() {
        return typeMask;
    }

    public void setFraction(float fraction) {
        this.fraction = fraction;
    }

    public float getInterpolatedFraction() {
        return interpolator == null ? fraction : interpolator.getInterpolation(fraction);
    }

    public static final class BoundsCompat {
        private final InsetValues lowerBound;
        private final InsetValues upperBound;

        public BoundsCompat(InsetValues lowerBound, InsetValues upperBound) {
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }

        public InsetValues getLowerBound() {
            return lowerBound;
        }

        public InsetValues getUpperBound() {
            return upperBound;
        }
    }

    public abstract static class Callback {
        public static final int DISPATCH_MODE_STOP = 0;
        public static final int DISPATCH_MODE_CONTINUE_ON_SUBTREE = 1;
        private final int dispatchMode;

        public Callback(int dispatchMode) {
            this.dispatchMode = dispatchMode;
        }

        public final int getDispatchMode() {
            return dispatchMode;
        }

        public void onPrepare(WindowInsetsAnimationCompat animation) {
        }

        public BoundsCompat onStart(WindowInsetsAnimationCompat animation, BoundsCompat bounds) {
            return bounds;
        }

        public abstract WindowInsetsCompat onProgress(WindowInsetsCompat insets, List<WindowInsetsAnimationCompat> runningAnimations);

        public void onEnd(WindowInsetsAnimationCompat animation) {
        }
    }
}
