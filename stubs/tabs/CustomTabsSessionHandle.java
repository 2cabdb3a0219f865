// Stand-in for androidx.browser (not served): the client's Custom Tabs callback interface, as
// the session binder carries it.
package tabs;

import android.os.Bundle;
import android.os.IInterface;

public interface CustomTabsSessionHandle extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

    void onNavigationEvent(int navigationEvent, Bundle extras);
}
