/*
 * Lets a web view part release what it holds through one call.
 */
package com.zalnezo.webview.android.geckoview.types;

/** A part of a web view that lets go of what it holds when the view is disposed. */
public interface Disposable {
    void dispose();
}
