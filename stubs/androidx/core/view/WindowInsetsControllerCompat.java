// Stand-in for androidx.core (not served): the window insets controller's behaviours, and its
// implementation for the system bars.
package androidx.core.view;

public final class WindowInsetsControllerCompat {
    public static final int BEHAVIOR_DEFAULT = 1;
    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = 2;

    /**
     * This is private here; androidx offers a public window-and-view constructor.
     */
    private WindowInsetsControllerCompat() {}

    public abstract static class Impl {
        public abstract void hide();

        public abstract void show();

        public abstract void setSystemBarsBehavior(int behavior);
    }
}
