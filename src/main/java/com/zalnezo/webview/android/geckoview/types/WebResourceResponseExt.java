/*
 * A response to a page request packed into a map for Dart, with the status code boxed as an
 * Integer and the body passed as a byte array.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.HashMap;
import java.util.Map;

/** The response to a page's request, as Dart sees it. */
public class WebResourceResponseExt {
    private final String contentType;
    private final String contentEncoding;
    private final int statusCode;
    private final String reasonPhrase;
    private final Map<String, String> headers;
    private final byte[] data;

    public WebResourceResponseExt(String contentType, String contentEncoding, int statusCode,
            String reasonPhrase, Map<String, String> headers, byte[] data) {
        this.contentType = contentType;
        this.contentEncoding = contentEncoding;
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.headers = headers;
        this.data = data;
    }

    public Map<String, Object> toMap() {
        // All six keys are always present, and a null header map, phrase or body still appears
        // under its key; a 404 response gives statusCode 404 next to its reasonPhrase.
        Map<String, Object> map = new HashMap<>();
        map.put("contentType", contentType);
        map.put("contentEncoding", contentEncoding);
        map.put("statusCode", statusCode);
        map.put("reasonPhrase", reasonPhrase);
        map.put("headers", headers);
        map.put("data", data);
        return map;
    }
}
