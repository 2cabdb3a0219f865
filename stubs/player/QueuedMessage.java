// Stand-in for media3's PlayerMessage (not served), under the name that the tree gives it: its
// target, type and payload, and marking it processed.
package player;

public abstract class QueuedMessage {
    public Target target;
    public int type;
    public Object payload;

    public abstract void markProcessed(boolean delivered);

    public interface Target {
        void handleMessage(int type, Object payload) throws PlaybackFailure;
    }
}
