/*
 * Runs one of three deferred actions chosen by kind, using target, payload and timestamp, whose
 * types change with the kind. Kind 0 asks a WebExtensionManager to list extensions into a
 * GeckoResult, passing the stored long. Kind 1 records a device-orientation breadcrumb on a Sentry
 * integration's scopes. Any other kind reports a rendered-first-frame event to a player's
 * analytics and, when the payload is the player's current output, also notifies the player's
 * listeners.
 */
package com.zalnezo.webview.android.geckoview;

import analytics.AnalyticsDispatcher;
import analytics.EventTime;
import analytics.RenderedFirstFrameEvent;

import android.content.res.Configuration;

import callback.EventInvoker;

import dispatch.ListenerDispatcher;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.SentryLevel;
import io.sentry.android.core.AppComponentsBreadcrumbsIntegration;
import io.sentry.protocol.Device;

import java.util.Locale;

import org.mozilla.geckoview.GeckoResult;

import player.PlayerComponentListener;
import player.PlayerCore;

import render.RenderListener;

public final class DeferredActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final long timestamp;

    /**
     * Fixes kind to 1, so run casts target to the breadcrumbs integration and payload to the
     * Configuration.
     */
    public DeferredActionRunnable(AppComponentsBreadcrumbsIntegration integration, long timestamp, Configuration configuration) {
        this.kind = 1;
        this.target = integration;
        this.timestamp = timestamp;
        this.payload = configuration;
    }

    /**
     * The caller must pair kind with matching target and payload types; a mismatch surfaces as a
     * ClassCastException only when run executes.
     */
    public DeferredActionRunnable(Object target, Object payload, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((WebExtensionManager) this.target).listExtensionsWithTimeout((GeckoResult) this.payload, this.timestamp);
                return;
            case 1:
                AppComponentsBreadcrumbsIntegration integration = (AppComponentsBreadcrumbsIntegration) this.target;
                Configuration configuration = (Configuration) this.payload;
                // Nothing is recorded when integration.scopes is null.
                if (integration.scopes != null) {
                    // Orientation comes from integration.context's current resources, not from the
                    // payload Configuration, which only travels along as the hint.
                    int orientation = integration.context.getResources().getConfiguration().orientation;
                    // Any other value, such as ORIENTATION_UNDEFINED, is recorded as "undefined".
                    Device.DeviceOrientation deviceOrientation = orientation == Configuration.ORIENTATION_PORTRAIT ? Device.DeviceOrientation.PORTRAIT : orientation == Configuration.ORIENTATION_LANDSCAPE ? Device.DeviceOrientation.LANDSCAPE : null;
                    String position = deviceOrientation != null ? deviceOrientation.name().toLowerCase(Locale.ROOT) : "undefined";
                    // The breadcrumb takes the timestamp stored at construction, not the time at
                    // which run executes.
                    Breadcrumb breadcrumb = new Breadcrumb(this.timestamp);
                    breadcrumb.setType("navigation");
                    breadcrumb.setCategory("device.orientation");
                    breadcrumb.setData("position", position);
                    breadcrumb.setLevel(SentryLevel.INFO);
                    Hint hint = new Hint();
                    hint.set("android:configuration", configuration);
                    integration.scopes.addBreadcrumb(breadcrumb, hint);
                    return;
                }
                return;
            default:
                // Default kind: target must be a ListenerDispatcher whose listener is a
                // PlayerComponentListener, and payload is the rendered output.
                RenderListener renderListener = ((ListenerDispatcher) this.target).listener;
                PlayerCore playerCore = ((PlayerComponentListener) renderListener).player;
                AnalyticsDispatcher collector = playerCore.analytics;
                EventTime eventTime = collector.currentEventTime();
                // The analytics event is sent on every run, whether or not the payload matches the
                // player's output.
                collector.sendEvent(eventTime, 26, new RenderedFirstFrameEvent(eventTime, this.payload, this.timestamp));
                // Reference comparison: listeners are notified only when the rendered output is
                // the same object as playerCore.output.
                if (playerCore.output == this.payload) {
                    playerCore.listeners.sendEvent(26, new EventInvoker(21));
                    return;
                }
                return;
        }
    }
}
