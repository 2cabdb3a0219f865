// Stand-in for androidx.activity's fully-drawn executor (not served), under the name that the tree
// gives it: the action waiting to run.
package activity;

public final class PendingAction {
    public Runnable action;
}
