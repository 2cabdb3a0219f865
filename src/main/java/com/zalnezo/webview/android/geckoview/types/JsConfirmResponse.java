/*
 * Dart's confirm answer decoded from a map; fromMap gives null for a null map, and a missing
 * action entry leaves action null.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.Map;

/** Dart's answer to a JavaScript confirm: action 0 confirms, anything else cancels. */
public class JsConfirmResponse {
    private final Integer action;

    public JsConfirmResponse(Integer action) {
        this.action = action;
    }

    public static JsConfirmResponse fromMap(Map<String, Object> map) {
        return map == null ? null : new JsConfirmResponse((Integer) map.get("action"));
    }

    public Integer getAction() {
        return action;
    }
}
