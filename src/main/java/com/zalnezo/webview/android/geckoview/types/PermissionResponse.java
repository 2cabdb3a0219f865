/*
 * Dart's permission answer decoded from a map into the resource names and an action code.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Dart's answer to a page asking for camera or microphone: action 1 grants the resources named. */
public class PermissionResponse {
    private final List<String> resources;
    private final Integer action;

    public PermissionResponse(List<String> resources, Integer action) {
        this.resources = resources;
        this.action = action;
    }

    @SuppressWarnings("unchecked")
    public static PermissionResponse fromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        List<String> resources = (List<String>) map.get("resources");
        // A missing resources entry becomes an empty list, so getResources never returns null,
        // while a missing action stays null.
        return new PermissionResponse(resources != null ? resources : new ArrayList<>(), (Integer) map.get("action"));
    }

    public List<String> getResources() {
        return resources;
    }

    public Integer getAction() {
        return action;
    }
}
