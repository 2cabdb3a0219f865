/*
 * A frame layout that turns itself on or off from its pull-to-refresh settings when prepare is
 * called, and lets go of its children on dispose; the plug-in and messenger passed in are not
 * kept.
 */
package com.zalnezo.webview.android.geckoview.pull_to_refresh;

import android.content.Context;
import android.widget.FrameLayout;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;

/**
 * The frame that wraps a web view for Flutter, enabled as its pull-to-refresh settings say. No
 * refresh gesture arises here: the page's overscroll is reported by the engine, which draws
 * nothing in this build.
 */
public class PullToRefreshLayout extends FrameLayout {
    private final PullToRefreshSettings settings;

    public PullToRefreshLayout(Context context, ZalnezoWebViewFlutterPlugin plugin, Object messenger,
            PullToRefreshSettings settings) {
        super(context);
        this.settings = settings;
    }

    public void prepare() {
        // Only Boolean.TRUE enables the frame, so a null or false enabled value leaves it
        // disabled.
        setEnabled(Boolean.TRUE.equals(settings.enabled));
    }

    public void dispose() {
        // Detaches every child, so a wrapped view is free to be added to another parent
        // afterwards.
        removeAllViews();
    }
}
