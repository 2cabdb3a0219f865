// Stand-in for androidx.browser (not served): a Custom Tabs session token, the client's callback
// and its session id.
package androidx.browser.customtabs;

import android.app.PendingIntent;
import android.support.customtabs.ICustomTabsCallback;

public final class CustomTabsSessionToken {
    public final CustomTabsCallback callback;
    public final PendingIntent sessionId;

    public CustomTabsSessionToken(ICustomTabsCallback handle, PendingIntent sessionId) {
        this.callback = new CustomTabsCallback(handle);
        this.sessionId = sessionId;
    }
}
