/*
 * Delivers a MethodChannel reply chosen by kind. Kinds 0 and 2 report success with no value. Kinds
 * 1 and 3, and any other value, send the crash_store_unavailable error. Kind 4 instead recovers
 * native snapshots, reads the pending report from the store and posts the reply to the main
 * handler.
 */
package app.crash;

import io.flutter.plugin.common.MethodChannel.Result;

import app.storage.CrashReportStore;

import android.os.Handler;

public final class ReplyRunnable implements Runnable {
    public final int kind;
    public final Result result;

    public ReplyRunnable(Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.result.success(null);
                return;
            case 1:
                this.result.error("crash_store_unavailable", "Crash store unavailable", null);
                return;
            case 2:
                this.result.success(null);
                return;
            case 3:
                this.result.error("crash_store_unavailable", "Crash store unavailable", null);
                return;
            case 4:
                // Read the pending report and reply on the main thread.
                Result result = this.result;
                Handler handler = CrashReporter.mainHandler;
                try {
                    // Snapshots are recovered before reading, so the report read next can include
                    // them.
                    AppCrashReporter appCrashReporter = CrashReporter.nativeCapture;
                    appCrashReporter.recoverSnapshots();
                    CrashReportStore store = CrashReporter.store;
                    // Kind 1 returns the first report's text, or null when reporting is off or no
                    // report exists.
                    String str = (String) store.execute(new CrashReportReader(store, 1));
                    // That runnable replies success with the text, a null one included.
                    handler.post(new StoreWriteRunnable(result, str));
                    return;
                } catch (Exception e) {
                    // Kind 5 falls to the default branch, which sends the unavailable error.
                    handler.post(new ReplyRunnable(result, 5));
                    return;
                }
            default:
                this.result.error("crash_store_unavailable", "Crash store unavailable", null);
                return;
        }
    }
}
