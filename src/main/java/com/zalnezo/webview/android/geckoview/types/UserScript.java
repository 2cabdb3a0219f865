/*
 * A user script decoded from Dart's map, its injection index turned into a
 * UserScriptInjectionTime.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.List;
import java.util.Map;

/**
 * A script that Dart asks to run in the view's documents: {id, source, injectionTime (0 document
 * start, 1 document end, 2 document idle), matches (URL patterns, null for all)}.
 */
public class UserScript {
    public final String id;
    public final String source;
    public final UserScriptInjectionTime injectionTime;
    public final List<String> matches;

    public UserScript(String id, String source, UserScriptInjectionTime injectionTime, List<String> matches) {
        this.id = id;
        this.source = source;
        this.injectionTime = injectionTime;
        this.matches = matches;
    }

    @SuppressWarnings("unchecked")
    public static UserScript fromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        Integer time = (Integer) map.get("injectionTime");
        // The index is used as a values() position, so 0, 1 and 2 give start, end and idle, and a
        // missing index gives document start.
        return new UserScript((String) map.get("id"), (String) map.get("source"),
                UserScriptInjectionTime.values()[time != null ? time : 0], (List<String>) map.get("matches"));
    }
}
