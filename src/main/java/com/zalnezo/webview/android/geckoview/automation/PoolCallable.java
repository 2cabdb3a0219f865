package com.zalnezo.webview.android.geckoview.automation;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.mozilla.geckoview.GeckoRuntime;

/**
 * Pool operation chosen by kind. 0 waits for a tab to be ready and 1 applies a TabState; first and
 * second change type with the kind.
 */
public final class PoolCallable implements Callable {
    public final int kind;
    public final GeckoAutomationTabPool pool;
    public final Object first;
    public final Object second;

    public PoolCallable(GeckoAutomationTabPool geckoAutomationTabPool, Object first, Object second, int kind) {
        this.kind = kind;
        this.pool = geckoAutomationTabPool;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0: {
                GeckoAutomationTabPool.PooledTab pooledTab = (GeckoAutomationTabPool.PooledTab)this.first;
                CompletableFuture completableFuture = (CompletableFuture)this.second;
                return GeckoAutomationTabPool.awaitTabReady(this.pool, pooledTab, completableFuture);
            }
            case 1: {
                GeckoAutomationTabPool.PooledTab pooledTab = (GeckoAutomationTabPool.PooledTab)this.first;
                GeckoAutomationEngine.TabState tabState = (GeckoAutomationEngine.TabState)this.second;
                return GeckoAutomationTabPool.applyTabState(this.pool, pooledTab, tabState);
            }
        }
        // Any kind other than 0 or 1 expects a GeckoRuntime in first and a CompletableFuture in
        // second, and creates a tab.
        GeckoRuntime geckoRuntime = (GeckoRuntime)this.first;
        CompletableFuture completableFuture = (CompletableFuture)this.second;
        return GeckoAutomationTabPool.createTab(this.pool, geckoRuntime, completableFuture);
    }
}
