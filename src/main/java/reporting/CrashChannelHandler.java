/*
 * Each method hands its work to CrashReporter.scheduler and returns at once. The reply comes later
 * through a ReplyRunnable or StoreWriteRunnable that holds result. setEnabled resets stored state
 * first, then switches native capture, and posts a ReplyRunnable to the main handler with
 * different case numbers for success and failure.
 */
package reporting;

import app.crash.CrashReporter;
import app.crash.ReplyRunnable;
import app.crash.StateResetTask;
import app.crash.StoreWriteRunnable;
import app.storage.CrashReportStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The net.zalnezo.browser/app_crash_reporting handler. The store work runs on the CrashReporter
 * scheduler; replies come back on the main thread.
 */
public final class CrashChannelHandler implements MethodChannel.MethodCallHandler {
    public final int kind;

    public CrashChannelHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setEnabled":
                // A null or non-Boolean argument throws here on the calling thread, before
                // anything is scheduled.
                boolean enabled = (Boolean) call.arguments;
                CrashReporter.scheduler.execute(() -> {
                    try {
                        CrashReportStore store = CrashReporter.store;
                        // The store reset comes before capture is switched. If the reset throws,
                        // capture is left unchanged and the failure reply is posted.
                        store.execute(new StateResetTask(store, enabled));
                        CrashReporter.nativeCapture.setEnabled(enabled);
                        CrashReporter.mainHandler.post(new ReplyRunnable(result, 2));
                    } catch (Exception e) {
                        CrashReporter.mainHandler.post(new ReplyRunnable(result, 3));
                    }
                });
                // This is return rather than break because each case's reply is sent later by the
                // queued task.
                return;
            case "recoverSnapshots":
                CrashReporter.scheduler.execute(new ReplyRunnable(result, 4));
                return;
            case "enqueueCrashReport":
                CrashReporter.scheduler.execute(new StoreWriteRunnable((String) call.arguments, result));
                return;
            default:
                result.notImplemented();
        }
    }
}
