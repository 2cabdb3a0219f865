// Stand-in for media3's state update (not served), under the name that the tree gives it: posted
// with a holder's new value. The listeners that it would tell are not rebuilt, so running it does
// nothing.
package media;

public final class StateUpdate implements Runnable {
    public final StateHolder holder;
    public final Object value;
    public final int kind;

    public StateUpdate(StateHolder holder, Object value, int kind) {
        this.holder = holder;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
