/*
 * Turns a navigation CompletableFuture into exactly one Flutter method-channel reply: true on
 * normal completion, otherwise an error coded as cancelled or failed from the unwrapped cause.
 */
package com.zalnezo.webview.android.geckoview.webview;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

final class NavigationChannelResult {

    private NavigationChannelResult() {
    }

    public static void reply(final MethodChannel.Result result, final CompletableFuture<Void> navigationFuture) {
        // A null future gets an immediate error reply instead of a callback.
        if (navigationFuture == null) {
            result.error("navigation_unavailable", "WebView is disposed", null);
            return;
        }
        // The callback runs on the thread that completes the future, or at once if it is already
        // done.
        navigationFuture.whenComplete((ignored, throwable) -> {
            if (throwable == null) {
                result.success(true);
                return;
            }
            // Unwrap CompletionException layers to report the underlying failure
            Throwable cause = throwable;
            // Stops at a CompletionException without a cause, so that layer itself is reported.
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            result.error(
                cause instanceof CancellationException ? "navigation_cancelled" : "navigation_failed",
                cause.getMessage(),
                null
            );
        });
    }
}
