/*
 * Kind 0 attaches a PopupCapture to a pooled tab, and any other kind looks up a tab in the pool by
 * its String id through requireTab.
 */
package com.zalnezo.webview.android.geckoview.automation;

import java.util.concurrent.Callable;

public final class PopupCaptureCallable implements Callable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PopupCaptureCallable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                ((GeckoAutomationTabPool.PooledTab) this.first).popupCapture = (GeckoAutomationTabPool.PopupCapture) this.second;
                // Returns the capture that was just stored, so the caller gets back the same
                // object.
                return this.second;
            default:
                // Whatever requireTab does when no tab matches reaches the caller of call
                // unchanged.
                return ((GeckoAutomationTabPool) this.first).requireTab((String) this.second);
        }
    }
}
