// Stand-in for androidx.core (not served): the soft-keyboard controller that a window insets
// controller is built with; it only keeps the view.
package androidx.core.view;

import android.view.View;

public final class SoftwareKeyboardControllerCompat {
    public final View view;

    public SoftwareKeyboardControllerCompat(View view) {
        this.view = view;
    }
}
