/*
 * An empty answer to an alert; fromMap gives null for a null map and a new instance for any other
 * map, whatever its entries.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.Map;

/** Dart's answer to a JavaScript alert; an alert can only be dismissed, so it carries nothing. */
public class JsAlertResponse {
    public static JsAlertResponse fromMap(Map<String, Object> map) {
        return map == null ? null : new JsAlertResponse();
    }
}
