// Stand-in for androidx.activity's FullyDrawnReporter (not served), under the name that the tree
// gives it. No activity reports being fully drawn here, so executing it reports nothing.
package activity;

public abstract class ReportTask {
    public static void execute(ReportTask task) {
    }
}
