// Stand-in for an unidentified library's node pool (not served), under the name that the tree gives
// it: its chain of nodes in use (g), its recycler (b), its current entry (s) and two counters.
package androidx.core.view;

public final class e_2 {
    public Object g;
    public Object b;
    public Object s;
    public int c;
    public int d;
}
