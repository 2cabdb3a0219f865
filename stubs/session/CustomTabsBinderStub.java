// Stand-in for androidx.browser (not served): the Custom Tabs service's binder. A client opens
// sessions; each session's callback binder is kept in the service's registry until the
// client dies.
package session;

import android.app.Service;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import net.zalnezo.browser.customtabs.ZalnezoCustomTabsService;

import registry.SessionRegistry;

public final class CustomTabsBinderStub extends Binder {
    private final Service service;

    public CustomTabsBinderStub(Service service) {
        this.service = service;
    }

    private SessionRegistry sessions() {
        return ((ZalnezoCustomTabsService) service).sessionManager;
    }

    public boolean newSession(IBinder callback) {
        if (callback == null) {
            return false;
        }
        SessionRegistry sessions = sessions();
        IBinder.DeathRecipient recipient = () -> {
            synchronized (sessions) {
                sessions.remove(callback);
            }
        };
        try {
            callback.linkToDeath(recipient, 0);
        } catch (RemoteException e) {
            return false;
        }
        synchronized (sessions) {
            sessions.put(callback, recipient);
        }
        // Answers true without asking the service, where androidx.browser's binder returns the
        // service's own newSession answer.
        return true;
    }
}
