/*
 * Bound service for Custom Tabs clients. onBind returns the same binder stub every time; that stub
 * and a session registry are both created once per service instance, and the stub is built with
 * this service.
 */
package net.zalnezo.browser.customtabs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import session.CustomTabsBinderStub;

import registry.SessionRegistry;

public final class ZalnezoCustomTabsService extends Service {
    public final SessionRegistry sessionManager;
    public final CustomTabsBinderStub binder;

    public ZalnezoCustomTabsService() {
        super();
        this.sessionManager = new SessionRegistry(0);
        this.binder = new CustomTabsBinderStub(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

}
