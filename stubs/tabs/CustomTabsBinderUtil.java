// Stand-in for androidx.browser (not served): the client's callback behind a session binder.
package tabs;

import android.os.IBinder;
import android.os.IInterface;

public final class CustomTabsBinderUtil {
    private CustomTabsBinderUtil() {}

    public static CustomTabsSessionHandle fromBinder(IBinder binder) {
        IInterface local = binder == null ? null : binder.queryLocalInterface(CustomTabsSessionHandle.DESCRIPTOR);
        return local instanceof CustomTabsSessionHandle ? (CustomTabsSessionHandle) local : null;
    }
}
