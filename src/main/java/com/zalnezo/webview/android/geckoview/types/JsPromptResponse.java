/*
 * Dart's prompt answer decoded from a map; fromMap gives null for a null map, and a missing action
 * or value entry leaves that field null.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.Map;

/** Dart's answer to a JavaScript prompt: action 0 confirms with value, anything else cancels. */
public class JsPromptResponse {
    private final Integer action;
    private final String value;

    public JsPromptResponse(Integer action, String value) {
        this.action = action;
        this.value = value;
    }

    public static JsPromptResponse fromMap(Map<String, Object> map) {
        return map == null ? null : new JsPromptResponse((Integer) map.get("action"), (String) map.get("value"));
    }

    public Integer getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }
}
