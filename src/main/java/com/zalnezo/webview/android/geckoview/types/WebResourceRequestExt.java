/*
 * A page request packed into a map for Dart, the three flags boxed as Booleans under their own
 * keys.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.HashMap;
import java.util.Map;

/** A request that a page made, as Dart sees it. */
public class WebResourceRequestExt {
    private final String url;
    private final Map<String, String> headers;
    private final boolean isRedirect;
    private final boolean hasGesture;
    private final boolean isForMainFrame;
    private final String method;

    public WebResourceRequestExt(String url, Map<String, String> headers, boolean isRedirect,
            boolean hasGesture, boolean isForMainFrame, String method) {
        this.url = url;
        this.headers = headers;
        this.isRedirect = isRedirect;
        this.hasGesture = hasGesture;
        this.isForMainFrame = isForMainFrame;
        this.method = method;
    }

    public Map<String, Object> toMap() {
        // All six keys are always present, with a null value where the url, headers or method is
        // null; for example a main-frame GET with no gesture gives isForMainFrame true and
        // hasGesture false.
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("headers", headers);
        map.put("isRedirect", isRedirect);
        map.put("hasGesture", hasGesture);
        map.put("isForMainFrame", isForMainFrame);
        map.put("method", method);
        return map;
    }
}
