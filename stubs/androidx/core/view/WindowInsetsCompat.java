// Stand-in for androidx.core (not served): WindowInsetsCompat over the platform's WindowInsets,
// whose type masks match androidx's from SDK 34 on.
package androidx.core.view;

import android.view.WindowInsets;

import graphics.InsetValues;

public class WindowInsetsCompat {
    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        // Null is accepted here and fails only on a later call; androidx rejects it at once.
        return new WindowInsetsCompat(insets);
    }

    public boolean isVisible(int typeMask) {
        return insets.isVisible(typeMask);
    }

    public InsetValues getInsets(int typeMask) {
        return InsetValues.of(insets.getInsets(typeMask));
    }

    public InsetValues getInsetsIgnoringVisibility(int typeMask) {
        return InsetValues.of(insets.getInsetsIgnoringVisibility(typeMask));
    }

    @SuppressWarnings("deprecation")
    public int getSystemWindowInsetTop() {
        return insets.getSystemWindowInsetTop();
    }

    @SuppressWarnings("deprecation")
    public int getSystemWindowInsetBottom() {
        return insets.getSystemWindowInsetBottom();
    }

    public static final class Type {
        private Type() {
        }

        public static int ime() {
            return WindowInsets.Type.ime();
        }
    }
}
