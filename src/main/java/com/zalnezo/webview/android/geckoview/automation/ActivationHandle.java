/*
 * Reports which popup windows one DOM activation opened or refused. finish() waits briefly so that
 * popup callbacks queued on the main looper can run, then reads the tab's capture. close()
 * detaches that capture so the tab can start another activation.
 */
package com.zalnezo.webview.android.geckoview.automation;

import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationTabPool.PopupCapture;
import com.zalnezo.webview.android.geckoview.automation.GeckoAutomationTabPool.PooledTab;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class ActivationHandle implements GeckoAutomationEngine.Activation {
    private final GeckoAutomationTabPool pool;
    private final PopupCapture capture;
    private final PooledTab tab;

    ActivationHandle(
            GeckoAutomationTabPool pool, PopupCapture capture, PooledTab tab) {
        this.pool = pool;
        this.capture = capture;
        this.tab = tab;
    }

    @Override
    public GeckoAutomationEngine.ActionWindows finish()
            throws InterruptedException, ExecutionException,
            TimeoutException {
        CompletableFuture<GeckoAutomationEngine.ActionWindows> result =
                new CompletableFuture<>();
        // The 300 ms delay lets pending popup prompt and new-session callbacks run before the
        // capture's result is built.
        pool.mainHandler.postDelayed(
                () -> completeWithCapture(result, capture), 300);
        return result.get(10_000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws Exception {
        pool.runOnMainSync(() -> {
            // This clears the capture only while it is still this handle's, so a stale handle
            // cannot remove a newer activation's capture.
            if (tab.popupCapture == capture) {
                tab.popupCapture = null;
            }
            return null;
        });
    }

    static void completeWithCapture(
            CompletableFuture<GeckoAutomationEngine.ActionWindows> result,
            PopupCapture capture) {
        result.complete(capture.result());
    }
}
