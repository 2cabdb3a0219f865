// Stand-in for media3's background-thread state holder (not served), under the name that the tree
// gives it: the value set in the background and the handler of the thread that is told of it.
package media;

public final class StateHolder {
    public Object value;
    public Object handler;
}
