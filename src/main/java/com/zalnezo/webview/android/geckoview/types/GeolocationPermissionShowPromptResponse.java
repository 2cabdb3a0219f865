/*
 * Dart's location answer decoded from a map; fromMap gives null for a null map, and allow is true
 * only when the map's allow entry is Boolean.TRUE, so a missing or non-boolean entry denies.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.Map;

/** Dart's answer to a page asking for the location: allow or not. */
public class GeolocationPermissionShowPromptResponse {
    private final boolean allow;

    public GeolocationPermissionShowPromptResponse(boolean allow) {
        this.allow = allow;
    }

    public static GeolocationPermissionShowPromptResponse fromMap(Map<String, Object> map) {
        return map == null ? null : new GeolocationPermissionShowPromptResponse(Boolean.TRUE.equals(map.get("allow")));
    }

    public boolean isAllow() {
        return allow;
    }
}
