// Stand-in for datatransport's scheduling critical section (not served), under the name that the
// tree gives it. The event store and the upload scheduler are not rebuilt, so running it stores
// nothing.
package app.dispatch;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;

public final class SectionTask implements Runnable {
    public SectionTask(DefaultScheduler scheduler, TransportContext transportContext, EventInternal event, int kind) {
    }

    @Override
    public void run() {
    }
}
