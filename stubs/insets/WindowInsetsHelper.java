// Stand-in for androidx.core (not served): the soft-keyboard controller that a window insets
// controller is built with; it only keeps the view.
package insets;

import android.view.View;

public final class WindowInsetsHelper {
    public final View view;

    public WindowInsetsHelper(View view) {
        this.view = view;
    }
}
