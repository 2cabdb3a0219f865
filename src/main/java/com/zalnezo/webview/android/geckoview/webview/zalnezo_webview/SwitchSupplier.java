package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import java.util.function.Supplier;

/**
 * Index 0 leaves the empty switch and calls supplyFromRunnable. Any other index returns
 * supplyReload.
 */
public final class SwitchSupplier implements Supplier {
    public final int index;
    public final Object target;

    /**
     * A target whose type does not match the index makes get throw ClassCastException.
     */
    public SwitchSupplier(Object target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final Object get() {
        switch (index) {
            default: {
                return ZalnezoWebView.supplyReload((ZalnezoWebView)target);
            }
            case 0: 
        }
        return ZalnezoWebView.supplyFromRunnable((Runnable)target);
    }
}
