/*
 * Receives three load events for a page: the start with its URL, progress as an int, and the
 * finish with its URL.
 */
package com.zalnezo.webview.android.geckoview.zalnezo_browser;

/** The in-app browser's view of a web view's loads. */
public interface ZalnezoBrowserDelegate {
    void didStartNavigation(String url);

    void didChangeProgress(int progress);

    void didFinishNavigation(String url);
}
