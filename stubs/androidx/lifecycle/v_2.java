// Stand-in for androidx lifecycle-runtime's LifecycleRegistry (not served), under the name that the
// tree gives it: handling an event (e) and removing an observer (b).
package androidx.lifecycle;

public abstract class v_2 {
    public abstract void e(Lifecycle.Event event);

    public abstract void b(LifecycleObserver observer);
}
