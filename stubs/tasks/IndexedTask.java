// Stand-in for an unidentified library's task (not served), under the name that the tree gives it:
// one of a worker's tasks, chosen by index. What the library's task does is not known, so running
// it does nothing.
package tasks;

import workers.Worker;

public final class IndexedTask implements Runnable {
    public final Worker worker;
    public final int index;

    public IndexedTask(Worker worker, int index) {
        this.worker = worker;
        this.index = index;
    }

    @Override
    public void run() {
    }
}
