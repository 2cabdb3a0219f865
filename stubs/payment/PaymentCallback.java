// Stand-in for androidx.browser (not served): the Custom Tabs callback of a session; setState
// reports a navigation event to the client.
package payment;

import tabs.CustomTabsSessionHandle;

public class PaymentCallback {
    private final CustomTabsSessionHandle handle;

    public PaymentCallback(CustomTabsSessionHandle handle) {
        this.handle = handle;
    }

    public void setState(int navigationEvent) {
        if (handle != null) {
            handle.onNavigationEvent(navigationEvent, null);
        }
    }
}
