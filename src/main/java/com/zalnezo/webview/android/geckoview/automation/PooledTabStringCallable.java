package com.zalnezo.webview.android.geckoview.automation;

import java.util.concurrent.Callable;

/**
 * Tab call with one String: kind 0 navigates to it, and any other kind evaluates it as script.
 */
public final class PooledTabStringCallable implements Callable {
    public final int kind;
    public final GeckoAutomationTabPool.PooledTab tab;
    public final String value;

    public PooledTabStringCallable(GeckoAutomationTabPool.PooledTab pooledTab, String value, int kind) {
        this.kind = kind;
        this.tab = pooledTab;
        this.value = value;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                return GeckoAutomationTabPool.navigate(this.tab, this.value);
        }
        return GeckoAutomationTabPool.evaluateScript(this.tab, this.value);
    }
}
