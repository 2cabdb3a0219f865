// Stand-in for androidx.browser (not served): a Custom Tabs session token, the client's callback
// and its session id.
package session;

import android.app.PendingIntent;

import payment.PaymentCallback;

import tabs.CustomTabsSessionHandle;

public final class SessionInfo {
    public final PaymentCallback callback;
    public final PendingIntent sessionId;

    public SessionInfo(CustomTabsSessionHandle handle, PendingIntent sessionId) {
        this.callback = new PaymentCallback(handle);
        this.sessionId = sessionId;
    }
}
