// Stand-in for androidx.core's system-bar state monitor (not served), under the name that the tree
// gives it: the state that its listeners and nodes read and write, and the view that it removes from
// its parent on detach.
package app.ui;

import android.view.View;

import graphics.InsetValues;

import java.util.ArrayList;

public final class PayRequest {
    public View view;
    public final ArrayList nodes = new ArrayList();
    public int backgroundColor;
    public InsetValues insets;
    public InsetValues insetsIgnoringVisibility;
}
