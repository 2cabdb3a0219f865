// Stand-in for androidx.core (not served): the window insets controller, mode 1 through the
// platform's WindowInsetsController (SDK 30 and above), mode 0 through the decor view's system UI
// flags.
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class B0_2 extends WindowInsetsControllerCompat.Impl {
    private static final int BARS_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    protected final Window window;
    protected final SoftwareKeyboardControllerCompat keyboard;
    private final int mode;
    private int behavior;

    public B0_2(Window window, SoftwareKeyboardControllerCompat keyboard, int mode) {
        this.window = window;
        this.keyboard = keyboard;
        this.mode = mode;
    }

    @Override
    public void hide() {
        if (mode != 0) {
            // This always hides all system bars; androidx's hide takes a type mask.
            window.getInsetsController().hide(WindowInsets.Type.systemBars());
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | BARS_FLAGS | immersiveFlags());
        }
    }

    @Override
    public void show() {
        if (mode != 0) {
            window.getInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~BARS_FLAGS);
        }
    }

    @Override
    public void setSystemBarsBehavior(int behavior) {
        // In mode 0 the behaviour is only stored and reaches the flags at the next hide();
        // androidx sets its immersive flags at once.
        this.behavior = behavior;
        if (mode != 0) {
            // The compat default is what the platform calls SHOW_BARS_BY_SWIPE.
            window.getInsetsController().setSystemBarsBehavior(behavior == WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
                    ? WindowInsetsController.BEHAVIOR_DEFAULT : behavior);
        }
    }

    private int immersiveFlags() {
        return behavior == WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;
    }
}
