package com.zalnezo.webview.android.geckoview.automation;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.mozilla.geckoview.GeckoSession;

/**
 * Tab call with one String: kind 0 navigates to it and answers the navigation's wait, and any other
 * kind loads it with no wait.
 */
public final class PooledTabStringCallable implements Callable {
    public final int kind;
    public final GeckoAutomationTabPool.PooledTab tab;
    public final String value;

    public PooledTabStringCallable(GeckoAutomationTabPool.PooledTab tab, String value, int kind) {
        this.kind = kind;
        this.tab = tab;
        this.value = value;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                CompletableFuture<Void> load = this.tab.navigation.beginLoad(this.value);
                this.tab.session.load(new GeckoSession.Loader().uri(this.value));
                return load;
        }
        this.tab.session.load(new GeckoSession.Loader().uri(this.value));
        return null;
    }
}
