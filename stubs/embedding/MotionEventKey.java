// Stand-in for Flutter's embedding (not served), under the name that the tree gives it: the id of
// a tracked MotionEvent.
package embedding;

public final class MotionEventKey {
    public final long id;

    public MotionEventKey(long id) {
        this.id = id;
    }
}
