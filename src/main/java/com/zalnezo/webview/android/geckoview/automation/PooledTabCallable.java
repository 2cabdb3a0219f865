/*
 * Runs stop, reload or close on a pooled tab's GeckoSession, chosen by kind, and always returns
 * null.
 */
package com.zalnezo.webview.android.geckoview.automation;

import java.util.concurrent.Callable;

public final class PooledTabCallable implements Callable {
    public final int kind;
    public final GeckoAutomationTabPool.PooledTab tab;

    public PooledTabCallable(GeckoAutomationTabPool.PooledTab tab, int kind) {
        this.kind = kind;
        this.tab = tab;
    }

    @Override
    public final Object call() {
        // Kinds other than 0 and 1 close the session.
        switch (this.kind) {
            case 0:
                this.tab.session.stop();
                return null;
            case 1:
                this.tab.session.reload();
                return null;
            default:
                this.tab.session.close();
                return null;
        }
    }
}
