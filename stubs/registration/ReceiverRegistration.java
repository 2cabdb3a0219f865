// Stand-in for media3's AudioBecomingNoisyManager (not served), under the name that the tree gives
// it: the context that the receiver is registered with, the receiver and whether it is enabled.
package registration;

import android.content.Context;

import receivers.StateReceiver;

/**
 * Only fields here, where media3's manager registers the receiver in setEnabled.
 */
public final class ReceiverRegistration {
    public Context context;
    public StateReceiver receiver;
    public boolean enabled;
}
