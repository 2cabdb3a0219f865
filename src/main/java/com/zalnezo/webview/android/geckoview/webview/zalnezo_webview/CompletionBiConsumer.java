/*
 * Bridges a completion callback to ZalnezoWebView.handleCompletion, casting the value to Void and
 * the error to Throwable and passing the error first.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import java.util.function.BiConsumer;

public final class CompletionBiConsumer
implements BiConsumer {
    public CompletionBiConsumer() {
    }

    @Override
    public final void accept(Object value, Object error) {
        Void result = (Void)value;
        ZalnezoWebView.handleCompletion((Throwable)error, result);
    }
}
