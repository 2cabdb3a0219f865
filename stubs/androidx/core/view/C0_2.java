// Stand-in for androidx.core (not served): the window insets controller for SDK 35 and above.
package androidx.core.view;

import android.view.Window;

public class C0_2 extends B0_2 {
    public C0_2(Window window, SoftwareKeyboardControllerCompat keyboard, int mode) {
        super(window, keyboard, mode);
    }
}
