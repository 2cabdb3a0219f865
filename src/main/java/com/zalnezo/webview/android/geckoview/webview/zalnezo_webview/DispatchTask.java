/*
 * Carries an opcode and two untyped arguments as one Runnable and forwards them on run. Opcode 0
 * starts a supplied navigation with its future. Opcodes 1 and 2 deliver a result or an error to a
 * Consumer. Opcodes 3 and 4 hand a URL string or a URLRequest to a view. Any other opcode loads a
 * data URI from a map.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import com.zalnezo.webview.android.geckoview.types.URLRequest;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class DispatchTask implements Runnable {
    public final int opcode;

    public final Object first;

    public final Object second;

    public DispatchTask(int opcode, Object first, Object second) {
        this.opcode = opcode;
        this.first = first;
        this.second = second;
    }

    @Override public final void run() {
        // The casts are checked only here, so an opcode paired with arguments of the wrong types
        // fails when the task runs.
        switch (this.opcode) {
            case 0:
                NavigationAdmission.startSupplied((Supplier) this.first, (CompletableFuture) this.second);
                break;
            case 1:
                ZalnezoWebView.deliverResult((Consumer) this.first, this.second);
                break;
            case 2:
                ZalnezoWebView.deliverError((Consumer) this.first, (RuntimeException) this.second);
                break;
            case 3:
                ZalnezoWebView.handleUrl((ZalnezoWebView) this.first, (String) this.second);
                break;
            case 4:
                ZalnezoWebView.handleUrlRequest((ZalnezoWebView) this.first, (URLRequest) this.second);
                break;
            default:
                ZalnezoWebView.loadDataUri((ZalnezoWebView) this.first, (HashMap) this.second);
                break;
        }
    }
}
