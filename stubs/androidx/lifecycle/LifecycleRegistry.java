// Stand-in for androidx lifecycle-runtime's LifecycleRegistry (not served): handling an event and
// removing an observer.
package androidx.lifecycle;

public abstract class LifecycleRegistry {
    public abstract void handleLifecycleEvent(Lifecycle.Event event);

    public abstract void removeObserver(LifecycleObserver observer);
}
