// Stand-in for androidx lifecycle-process's ProcessLifecycleOwner (not served), with the fields
// that the tree reads: the started and resumed counters, whether pause and stop were sent, the
// registry and the process's instance.
package androidx.lifecycle;

public final class ProcessLifecycleOwner {
    public static ProcessLifecycleOwner newInstance;
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public LifecycleRegistry registry;
}
