/*
 * Completes a CompletableFuture from a GeckoResult callback. Kind 0 is meant for the success
 * value, a Bitmap, and any other kind for the failure Throwable.
 */
package com.zalnezo.webview.android.geckoview.automation;

import android.graphics.Bitmap;

import java.util.concurrent.CompletableFuture;

import org.mozilla.geckoview.GeckoResult;

public final class BitmapResultConsumer implements GeckoResult.Consumer {
    public final int kind;
    public final CompletableFuture future;

    public BitmapResultConsumer(CompletableFuture future, int kind) {
        this.kind = kind;
        this.future = future;
    }

    @Override
    public final void accept(Object value) {
        switch (this.kind) {
            case 0:
                this.future.complete((Bitmap) value);
                return;
            // The value must be a Throwable here, or the cast throws instead of completing the
            // future.
            default:
                this.future.completeExceptionally((Throwable) value);
        }
    }
}
