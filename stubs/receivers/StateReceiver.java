// Stand-in for media3's audio-becoming-noisy receiver (not served), under the name that the tree
// gives it: its registration (settings) and the listener that it tells (host).
package receivers;

import android.content.BroadcastReceiver;

import player.PlayerComponentListener;

import registration.ReceiverRegistration;

/**
 * Unlike media3's receiver, it defines no onReceive.
 */
public abstract class StateReceiver extends BroadcastReceiver {
    public ReceiverRegistration settings;
    public PlayerComponentListener host;
}
