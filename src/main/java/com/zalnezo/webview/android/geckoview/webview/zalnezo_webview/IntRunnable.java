/*
 * Defers ZalnezoWebView.runForId with an id fixed at construction, so the call can be posted as a
 * plain Runnable.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

public final class IntRunnable implements Runnable {
    public final int value;

    public IntRunnable(int value) {
        this.value = value;
    }

    @Override
    public final void run() {
        ZalnezoWebView.runForId(this.value);
    }
}
