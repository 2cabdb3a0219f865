// Stand-in for media3's DefaultAudioSink (not served), under the name that the tree gives it: the
// shared executor that releases audio tracks, its lock and the count of releases still pending.
package audio;

import java.util.concurrent.ExecutorService;

public final class ResourceHolder {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    private ResourceHolder() {}
}
