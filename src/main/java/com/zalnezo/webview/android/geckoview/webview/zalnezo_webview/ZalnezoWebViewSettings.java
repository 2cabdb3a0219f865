/*
 * Holds a web view's four settings with their defaults, fills them from a map sent by Dart, and
 * turns them back into a map. parse changes only the keys it recognises that carry non-null
 * values, so calling it on a fresh instance gives the defaults plus any overrides. toMap and
 * getRealSettings report the same current values, since getRealSettings reads nothing from the
 * view.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import com.zalnezo.webview.android.geckoview.ISettings;

import java.util.HashMap;
import java.util.Map;

/**
 * A web view's settings from Dart's initialSettings: {useOnDownloadStart,
 * mediaPlaybackRequiresUserGesture, geolocationEnabled, pageZoom}. A key left out keeps its default.
 */
public class ZalnezoWebViewSettings implements ISettings<ZalnezoWebView> {
    public Boolean useOnDownloadStart = false;
    public Boolean mediaPlaybackRequiresUserGesture = true;
    public Boolean geolocationEnabled = true;
    public double pageZoom = 1.0;

    @Override
    public ZalnezoWebViewSettings parse(Map<String, Object> settings) {
        if (settings == null) {
            return this;
        }
        // Unknown keys match no case and are skipped. A value of the wrong type makes its cast
        // throw ClassCastException, and entries handled before it stay applied.
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            switch (entry.getKey()) {
                case "useOnDownloadStart":
                    useOnDownloadStart = (Boolean) value;
                    break;
                case "mediaPlaybackRequiresUserGesture":
                    mediaPlaybackRequiresUserGesture = (Boolean) value;
                    break;
                case "geolocationEnabled":
                    geolocationEnabled = (Boolean) value;
                    break;
                case "pageZoom":
                    // Any Number is accepted, so an integer 2 from Dart becomes 2.0.
                    pageZoom = ((Number) value).doubleValue();
                    break;
            }
        }
        return this;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("useOnDownloadStart", useOnDownloadStart);
        settings.put("mediaPlaybackRequiresUserGesture", mediaPlaybackRequiresUserGesture);
        settings.put("geolocationEnabled", geolocationEnabled);
        settings.put("pageZoom", pageZoom);
        return settings;
    }

    @Override
    public Map<String, Object> getRealSettings(ZalnezoWebView webView) {
        return toMap();
    }
}
