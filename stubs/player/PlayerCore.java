// Stand-in for media3's player (not served), under the name that the tree gives it: its audio
// session state and its context.
package player;

import android.content.Context;

import media.StateHolder;

public final class PlayerCore {
    public StateHolder audioState;
    public Context context;
}
