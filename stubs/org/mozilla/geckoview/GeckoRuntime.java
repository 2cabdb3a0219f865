// Stand-in for GeckoView (not served): the engine's runtime, made on the main thread once per
// process by the app. It holds the web-extension controller.
package org.mozilla.geckoview;

import android.content.Context;
import android.os.Looper;

public final class GeckoRuntime {
    final Context context;
    private final WebExtensionController webExtensionController;

    private GeckoRuntime(Context context) {
        this.context = context;
        webExtensionController = new WebExtensionController(this);
    }

    public static GeckoRuntime create(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalThreadStateException("Expected UI thread");
        }
        return new GeckoRuntime(context.getApplicationContext());
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }
}
