/*
 * Calls countDown on the CountDownLatch passed as the consumed value; a value of any other type
 * fails the cast.
 */
package com.zalnezo.webview.android.geckoview;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public final class CountDownLatchConsumer implements Consumer {
    @Override
    public final void accept(Object value) {
        ((CountDownLatch) value).countDown();
    }
}
