/*
 * Holds whether pull-to-refresh is on, true by default; parse overwrites it only when Dart sends a
 * non-null enabled value, and returns this for chaining.
 */
package com.zalnezo.webview.android.geckoview.pull_to_refresh;

import java.util.Map;

/** The pull-to-refresh options that Dart gives a web view: {enabled}. */
public class PullToRefreshSettings {
    public Boolean enabled = true;

    public PullToRefreshSettings parse(Map<String, Object> settings) {
        if (settings != null && settings.get("enabled") != null) {
            enabled = (Boolean) settings.get("enabled");
        }
        return this;
    }
}
