package com.zalnezo.webview.android.geckoview;

import android.graphics.Bitmap;

import org.mozilla.geckoview.GeckoResult;

/**
 * The loaded path and the failed path receive the same builder. Each returns the GeckoResult that
 * encodeIconAsync or fallbackInfoWithoutIcon produces for the next step in the chain.
 */
public final class IconLoaderListener implements GeckoResult.OnValueListener, GeckoResult.OnExceptionListener {
    public final WebExtensionWorkspace.WebExtensionInfo.Builder builder;

    public IconLoaderListener(WebExtensionWorkspace.WebExtensionInfo.Builder builder) {
        this.builder = builder;
    }

    @Override
    public GeckoResult onException(Throwable error) {
        return WebExtensionManager.fallbackInfoWithoutIcon(this.builder, error);
    }

    @Override
    public GeckoResult onValue(Object value) {
        return WebExtensionManager.encodeIconAsync(this.builder, (Bitmap) value);
    }
}
