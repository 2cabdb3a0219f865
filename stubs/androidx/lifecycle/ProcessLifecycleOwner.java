// Stand-in for androidx lifecycle-process's ProcessLifecycleOwner (not served), with the fields
// that the tree reads under its names: resumed (a) and started (b) counters, pause sent (c), stop
// sent (d), the registry (s) and the process's instance (x).
package androidx.lifecycle;

public final class ProcessLifecycleOwner {
    public static ProcessLifecycleOwner x;
    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public v_2 s;
}
