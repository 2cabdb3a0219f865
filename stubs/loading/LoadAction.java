// Stand-in for an unidentified library's executor (not served), under the name that the tree gives
// it.
package loading;

public interface LoadAction {
    void execute(Runnable task);
}
