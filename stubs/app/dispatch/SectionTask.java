// Stand-in for datatransport's scheduling critical section (not served), under the name that the
// tree gives it. The event store and the upload scheduler are not rebuilt, so running it stores
// nothing.
package app.dispatch;

import events.EventContext;
import events.PayException;

public final class SectionTask implements Runnable {
    public SectionTask(PaymentHostRef host, PayException event, EventContext ctx, int kind) {
    }

    @Override
    public void run() {
    }
}
