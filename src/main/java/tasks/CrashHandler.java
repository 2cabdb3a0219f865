/*
 * run asks the store, through a CrashReportReader task, for the saved flag and passes it to native
 * capture. Any failure, including a null flag that fails to unbox, is only logged.
 */
package tasks;

import android.util.Log;

import app.crash.CrashReportReader;
import app.crash.CrashReporter;
import app.storage.CrashReportStore;

/** The start-up task: turns native capture on or off as the stored flag says. */
public final class CrashHandler implements Runnable {
    public final int kind;

    public CrashHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            CrashReportStore store = CrashReporter.store;
            CrashReporter.nativeCapture.setEnabled((Boolean) store.execute(new CrashReportReader(store, 0)));
        } catch (Exception e) {
            Log.e("CrashHandler", "Crash capture start-up failed", e);
        }
    }
}
