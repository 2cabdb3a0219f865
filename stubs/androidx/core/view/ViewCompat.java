// Stand-in for androidx.core (not served): ViewCompat's insets-animation callback, over the
// platform's View.setWindowInsetsAnimationCallback (SDK 30 and above).
package androidx.core.view;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import graphics.InsetValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ViewCompat {
    private ViewCompat() {
    }

    public static void setWindowInsetsAnimationCallback(View view, WindowInsetsAnimationCompat.Callback callback) {
        view.setWindowInsetsAnimationCallback(callback == null ? null : new WindowInsetsAnimation.Callback(callback.getDispatchMode()) {
            // One compat animation per platform animation, from onPrepare to onEnd.
            private final Map<WindowInsetsAnimation, WindowInsetsAnimationCompat> animations = new HashMap<>();

            private WindowInsetsAnimationCompat compat(WindowInsetsAnimation animation) {
                WindowInsetsAnimationCompat compat = animations.computeIfAbsent(animation, a ->
                        new WindowInsetsAnimationCompat(a.getTypeMask(), a.getInterpolator(), a.getDurationMillis()));
                compat.setFraction(animation.getFraction());
                return compat;
            }

            @Override
            public void onPrepare(WindowInsetsAnimation animation) {
                callback.onPrepare(compat(animation));
            }

            @Override
            public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds) {
                WindowInsetsAnimationCompat.BoundsCompat result = callback.onStart(compat(animation),
                        new WindowInsetsAnimationCompat.BoundsCompat(InsetValues.of(bounds.getLowerBound()),
                                InsetValues.of(bounds.getUpperBound())));
                return new WindowInsetsAnimation.Bounds(insets(result.getLowerBound()), insets(result.getUpperBound()));
            }

            @Override
            public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
                List<WindowInsetsAnimationCompat> compats = new ArrayList<>();
                for (WindowInsetsAnimation animation : running) {
                    compats.add(compat(animation));
                }
                callback.onProgress(WindowInsetsCompat.toWindowInsetsCompat(insets), compats);
                // The insets that the callback returns are dropped; androidx hands those back to
                // the platform.
                return insets;
            }

            @Override
            public void onEnd(WindowInsetsAnimation animation) {
                callback.onEnd(compat(animation));
                animations.remove(animation);
            }
        });
    }

    private static Insets insets(InsetValues values) {
        return Insets.of(values.left, values.top, values.right, values.bottom);
    }
}
