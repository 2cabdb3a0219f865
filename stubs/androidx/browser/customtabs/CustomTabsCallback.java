// Stand-in for androidx.browser (not served): the Custom Tabs callback of a session;
// onNavigationEvent reports a navigation event to the client.
package androidx.browser.customtabs;

import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;

public class CustomTabsCallback {
    public static final int TAB_SHOWN = 5;
    public static final int TAB_HIDDEN = 6;

    private final ICustomTabsCallback handle;

    public CustomTabsCallback(ICustomTabsCallback handle) {
        this.handle = handle;
    }

    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        if (handle != null) {
            handle.onNavigationEvent(navigationEvent, extras);
        }
    }
}
