/*
 * A callback that runs a delivery wherever the load reports its outcome.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

/** Where the outcome of a load is delivered to its caller. */
public interface LoadAction {
    void execute(Runnable delivery);
}
