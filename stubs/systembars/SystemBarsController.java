// Stand-in for androidx.core (not served): a window insets controller for the system bars.
package systembars;

public abstract class SystemBarsController {
    public abstract void hide();

    public abstract void show();

    public abstract void setSystemBarsBehavior(int behavior);
}
