// Stand-in for androidx.browser's use of androidx.collection (not served): the map of a Custom Tabs service's sessions,
// from the client's callback binder to its death recipient.
package registry;

import android.os.IBinder;

import java.util.HashMap;

public final class SessionRegistry extends HashMap<IBinder, IBinder.DeathRecipient> {
    public SessionRegistry(int capacity) {
        super(Math.max(capacity, 1));
    }
}
