// Stand-in for media3's player (not served), under the name that the tree gives it: its audio
// session state, its context, its analytics collector, its video output and its listeners.
package player;

import analytics.AnalyticsDispatcher;

import android.content.Context;

import callback.ListenerSet;

import media.StateHolder;

public class PlayerCore {
    public StateHolder audioState;
    public Context context;
    public AnalyticsDispatcher analytics;
    public Object output;
    public ListenerSet listeners;
}
