// Stand-in for androidx.browser (not served): the client's Custom Tabs callback interface, as
// the session binder carries it; Stub.asInterface finds it behind a binder.
package android.support.customtabs;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface ICustomTabsCallback extends IInterface {
    String DESCRIPTOR = "android.support.customtabs.ICustomTabsCallback";

    void onNavigationEvent(int navigationEvent, Bundle extras);

    final class Stub {
        private Stub() {}

        public static ICustomTabsCallback asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; generated AIDL code wraps it in a proxy.
            return local instanceof ICustomTabsCallback ? (ICustomTabsCallback) local : null;
        }
    }
}
