/*
 * Runs one of two steps, picked by the constructor used. The (payload, result) form stores the
 * payload as a report on the calling thread, then posts a ReplyRunnable to the main handler. The
 * (result, payload) form only replies success with the payload. The argument order alone selects
 * the kind.
 */
package app.crash;

import io.flutter.plugin.common.MethodChannel.Result;

import app.storage.CrashReportStore;

import tasks.StoreReportTask;

import android.os.Handler;

public final class StoreWriteRunnable implements Runnable {
    public final int kind;
    public final Result result;
    public final String payload;

    public StoreWriteRunnable(String payload, Result result) {
        this.kind = 0;
        this.payload = payload;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                Result result = this.result;
                Handler handler = CrashReporter.mainHandler;
                try {
                    CrashReportStore store = CrashReporter.store;
                    String str = this.payload;
                    // A null payload throws, so the catch replies with the unavailable error, the
                    // same as a store failure.
                    if (str != null) {
                        store.execute(new StoreReportTask(4, str, store));
                        // Kind 0 replies success with no value.
                        handler.post(new ReplyRunnable(result, 0));
                        return;
                    }
                    throw new IllegalArgumentException("Required value was null.");
                } catch (Exception e) {
                    handler.post(new ReplyRunnable(result, 1));
                    return;
                }
            default:
                // The payload may be null; it is sent as the success value as is.
                this.result.success(this.payload);
                return;
        }
    }

    public StoreWriteRunnable(Result result, String str) {
        this.kind = 1;
        this.result = result;
        this.payload = str;
    }
}
