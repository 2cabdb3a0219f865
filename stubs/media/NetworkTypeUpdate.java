// Stand-in for media3's network-type observer listener holder (not served), under the name that the
// tree gives it: the weakly held listener and the observer that knows the network type.
package media;

import java.lang.ref.WeakReference;

public final class NetworkTypeUpdate {
    public WeakReference listenerRef;
    public Monitor monitor;

    public interface Monitor {
        int getNetworkType();
    }
}
