/*
 * The kind decides how the shared fields are read back in call, which returns null in both cases.
 */
package com.zalnezo.webview.android.geckoview.automation;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/**
 * Kind is fixed by the constructor used: 0 sends a JSON message to the tab, and 1 sets the attach
 * mode named by the String value through the pool.
 */
public final class PoolJsonCallable implements Callable {
    public final int kind;
    public final GeckoAutomationTabPool.PooledTab tab;
    public final String name;
    public final Object payload;
    public final Object future;

    /**
     * Kind 0: payload holds the JSON message and future the CompletableFuture that the tab's
     * command queue completes.
     */
    public PoolJsonCallable(GeckoAutomationTabPool.PooledTab tab, String name, JSONObject payload, CompletableFuture future) {
        this.kind = 0;
        this.tab = tab;
        this.name = name;
        this.payload = payload;
        this.future = future;
    }

    /**
     * Kind 1 reuses the fields: payload holds the pool and future holds the mode value, so both
     * are cast back in call.
     */
    public PoolJsonCallable(GeckoAutomationTabPool pool, GeckoAutomationTabPool.PooledTab tab, String name, String value) {
        this.kind = 1;
        this.payload = pool;
        this.tab = tab;
        this.name = name;
        this.future = value;
    }

    @Override
    public final Object call() throws Exception {
        switch (this.kind) {
            case 0:
                JSONObject json = (JSONObject) this.payload;
                CompletableFuture completableFuture = (CompletableFuture) this.future;
                this.tab.enqueueCommand(this.name, json, completableFuture);
                return null;
        }
        GeckoAutomationTabPool geckoAutomationTabPool = (GeckoAutomationTabPool) this.payload;
        String value = (String) this.future;
        geckoAutomationTabPool.setAttachMode(this.name, value);
        return null;
    }
}
