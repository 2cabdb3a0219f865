/*
 * Runs one of six main-thread pool tasks chosen by kind. owner and argument change type per kind:
 * disposing one tab or a list of tabs, loading a URI into a tab's session, finishing a navigation
 * probe, completing a future with a popup capture, or completing a future by running a Callable.
 */
package com.zalnezo.webview.android.geckoview.automation;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.mozilla.geckoview.GeckoSession;

public final class PoolTaskRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object argument;

    public PoolTaskRunnable(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    /**
     * This constructor stores the tab in argument and the other value in owner, the reverse of the
     * parameter order.
     */
    public PoolTaskRunnable(GeckoAutomationTabPool.PooledTab tab, Object owner, int kind) {
        this.kind = kind;
        this.argument = tab;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((GeckoAutomationTabPool) this.owner).disposeTabOnMain((GeckoAutomationTabPool.PooledTab) this.argument);
                return;
            case 1:
                ((GeckoAutomationTabPool.PooledTab) this.argument).session.load(new GeckoSession.Loader().uri((String) this.owner));
                return;
            case 2:
                ((GeckoAutomationTabPool.PooledTab) this.argument).navigation.finishProbe((CompletableFuture) this.owner);
                return;
            case 3:
                ActivationHandle.completeWithCapture((CompletableFuture) this.owner, (GeckoAutomationTabPool.PopupCapture) this.argument);
                return;
            case 4:
                ((GeckoAutomationTabPool) this.owner).disposeTabsOnMain((ArrayList) this.argument);
                return;
            default:
                GeckoAutomationTabPool.completeCallable((CompletableFuture) this.owner, (Callable) this.argument);
        }
    }
}
