/*
 * A load request that converts to and from the channel map form, using the same four keys both
 * ways so a request survives a round trip.
 */
package com.zalnezo.webview.android.geckoview.types;

import java.util.HashMap;
import java.util.Map;

/** A URL to load with its method, headers and body: {url, method, headers, body}. */
public class URLRequest {
    public final String url;
    public final String method;
    public final Map<String, String> headers;
    public final byte[] body;

    public URLRequest(String url, String method, Map<String, String> headers, byte[] body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    @SuppressWarnings("unchecked")
    public static URLRequest fromMap(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        // Each entry is cast as it stands, so a missing key gives a null field;
        // StandardMessageCodec carries Dart byte lists as byte[], which the body cast expects.
        return new URLRequest((String) map.get("url"), (String) map.get("method"),
                (Map<String, String>) map.get("headers"), (byte[]) map.get("body"));
    }

    public Map<String, Object> toMap() {
        // Null fields are still put under their keys, so Dart always sees all four keys, some
        // possibly with null values.
        Map<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("method", method);
        map.put("headers", headers);
        map.put("body", body);
        return map;
    }
}
