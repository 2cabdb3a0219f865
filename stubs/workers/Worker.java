// Stand-in for an unidentified library class (not served), under the name that the tree gives it:
// the executor that it posts its tasks to.
package workers;

import scheduling.TaskExecutor;

public final class Worker {
    public TaskExecutor executor;
}
