package com.zalnezo.webview.android.geckoview.automation;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.mozilla.geckoview.GeckoRuntime;

/**
 * Pool operation chosen by kind. 0 waits for a tab's navigation and 1 for the navigation an action
 * started from a TabState; first and second change type with the kind.
 */
public final class PoolCallable implements Callable {
    public final int kind;
    public final GeckoAutomationTabPool pool;
    public final Object first;
    public final Object second;

    public PoolCallable(GeckoAutomationTabPool pool, Object first, Object second, int kind) {
        this.kind = kind;
        this.pool = pool;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() throws Exception {
        switch (this.kind) {
            case 0: {
                GeckoAutomationTabPool.PooledTab pooledTab = (GeckoAutomationTabPool.PooledTab)this.first;
                CompletableFuture completableFuture = (CompletableFuture)this.second;
                this.pool.awaitNavigation(pooledTab, completableFuture);
                return null;
            }
            case 1: {
                GeckoAutomationTabPool.PooledTab pooledTab = (GeckoAutomationTabPool.PooledTab)this.first;
                GeckoAutomationEngine.TabState tabState = (GeckoAutomationEngine.TabState)this.second;
                this.pool.awaitActionNavigation(tabState);
                return null;
            }
        }
        // Any kind other than 0 or 1 expects a GeckoRuntime in first and a CompletableFuture in
        // second, and completes it with the runtime's built-in extension.
        GeckoRuntime geckoRuntime = (GeckoRuntime)this.first;
        CompletableFuture completableFuture = (CompletableFuture)this.second;
        completableFuture.complete(this.pool.ensureBuiltInExtension(geckoRuntime));
        return null;
    }
}
