package com.zalnezo.webview.android.geckoview.zalnezo_browser;

import android.content.Intent;

/**
 * Callback for activity results, with the request and result codes passed through unchanged.
 */
public interface ActivityResultListener {
    /**
     * Handles the given activity result.
     * @param requestCode An option request value
     * @param resultCode An option result value
     * @param data An option intent data
     * @return True if the result was handled, false otherwise
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
