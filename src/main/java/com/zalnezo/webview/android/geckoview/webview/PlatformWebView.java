/*
 * Declares a Flutter platform view backed by a web view, which adds an initial load from a
 * parameter map and an optional keep-alive identifier.
 */
package com.zalnezo.webview.android.geckoview.webview;

import android.annotation.SuppressLint;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;

public interface PlatformWebView extends PlatformView {

    @Override
    View getView();

    void makeInitialLoad(HashMap<String, Object> params);

    @Override
    void dispose();

    void setKeepAliveId(String uniqueId);

    /**
     * Does nothing by default, so only views needing work on keep-alive reuse override it.
     */
    default void onKeepAliveReused() {
    }

    /**
     * This and the following hooks default to no-ops.
     */
    @Override
    @SuppressLint("NewApi")
    default void onFlutterViewAttached(View view) {
    }

    @Override
    @SuppressLint("NewApi")
    default void onFlutterViewDetached() {
    }

    @Override
    @SuppressLint("NewApi")
    default void onInputConnectionLocked() {
    }

    @Override
    @SuppressLint("NewApi")
    default void onInputConnectionUnlocked() {
    }
}
