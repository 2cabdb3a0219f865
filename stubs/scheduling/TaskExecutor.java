// Stand-in for an unidentified library's task executor (not served), under the name that the tree
// gives it.
package scheduling;

public interface TaskExecutor {
}
