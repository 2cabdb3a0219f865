// Stand-in for androidx.core's SystemBarStateMonitor (not served): the state that its listeners and
// nodes read and write, and the view that it removes from its parent on detach.
package androidx.core.view.insets;

import android.view.View;

import graphics.InsetValues;

import java.util.ArrayList;

public final class SystemBarStateMonitor {
    public View view;
    public final ArrayList nodes = new ArrayList();
    public int backgroundColor;
    public InsetValues insets;
    public InsetValues insetsIgnoringVisibility;
}
