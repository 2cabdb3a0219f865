/*
 * Turns GeckoSession progress callbacks into load-start, progress and load-stop notifications for
 * the Flutter channel and the browser delegate, and tracks the URL, loading flag, security info
 * and session state. When useOnDownloadStart is TRUE, onPageStart only buffers the start URL and
 * onProgressChange buffers the latest value. onMainFrameResponse then either flushes them or, for
 * a download, calls markExternalResponse so that the buffered start and the next onPageStop are
 * dropped. markStopRequested silences progress until the next onPageStart and makes the following
 * onPageStop emit nothing. Callers of requestSessionState are answered at the next
 * onSessionStateChange, or with null on dispose.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.net.http.SslCertificate;
import android.webkit.ValueCallback;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;
import com.zalnezo.webview.android.geckoview.types.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.geckoview.GeckoSession;

/**
 * Converts GeckoSession page progress into WebView-style lifecycle notifications.
 *
 * Notifications for main-frame responses marked as external are suppressed.
 */
public class ZalnezoWebViewProgressDelegate implements GeckoSession.ProgressDelegate, Disposable {

    public ZalnezoWebViewFlutterPlugin plugin;
    public ZalnezoWebView webView;
    public String currentUrl;
    public String currentOriginalUrl;
    public int progress = 0;
    public boolean isLoading = false;
    /**
     * Set by markStopRequested and cleared by onPageStart and onPageStop.
     */
    private boolean stopRequested = false;
    private GeckoSession.SessionState sessionState;
    /**
     * URL of a page start held back until the main-frame response; null when nothing is buffered.
     */
    private String pendingPageStartUrl;
    /**
     * Latest progress seen while a start is buffered or a stop is suppressed; -1 means none.
     */
    private int pendingProgress = -1;
    /**
     * URL of the response marked external; while suppressExternalPageStop is still true, the next
     * onPageStop is swallowed.
     */
    private String suppressedExternalResponseUrl;
    private boolean suppressExternalPageStop = false;
    /**
     * requestSessionState callbacks waiting for their answer; each is answered once.
     */
    private final List<ValueCallback<GeckoSession.SessionState>> pendingSessionStateCallbacks = new ArrayList<>();
    public SslCertificate certificate;
    public boolean secureContext = false;

    public ZalnezoWebViewProgressDelegate(ZalnezoWebViewFlutterPlugin plugin, ZalnezoWebView webView) {
        this.plugin = plugin;
        this.webView = webView;
    }

    private void dispatchPageStart(String url) {
        currentUrl = url;
        currentOriginalUrl = url;

        if (webView != null && webView.channelDelegate != null) {
            webView.channelDelegate.onLoadStart(url);
            if (webView.zalnezoBrowserDelegate != null) {
                webView.zalnezoBrowserDelegate.didStartNavigation(url);
            }
        }
    }

    /**
     * progress is updated only when a channel delegate exists.
     */
    private void dispatchProgress(int progressValue) {
        if (webView != null && webView.channelDelegate != null) {
            webView.channelDelegate.onProgressChanged(progressValue);
            progress = progressValue;
            if (webView.zalnezoBrowserDelegate != null) {
                webView.zalnezoBrowserDelegate.didChangeProgress(progressValue);
            }
        }
    }

    /**
     * True only when location equals the URL last marked external; the suppression state is left
     * unchanged.
     */
    public boolean consumeExternalResponseLocation(String location) {
        return suppressedExternalResponseUrl != null
                && location != null
                && suppressedExternalResponseUrl.equals(location);
    }

    @Override
    public void dispose() {
        // Waiting callbacks receive null so that every one gets an answer.
        for (final ValueCallback<GeckoSession.SessionState> callback : pendingSessionStateCallbacks) {
            callback.onReceiveValue(null);
        }
        pendingSessionStateCallbacks.clear();
        sessionState = null;
        pendingPageStartUrl = null;
        pendingProgress = -1;
        suppressedExternalResponseUrl = null;
        suppressExternalPageStop = false;
        plugin = null;
        webView = null;
    }

    /**
     * Emits a buffered page start, then the latest buffered progress if there is one; the buffers
     * are cleared first so nested calls do not repeat them.
     */
    public void flushPendingPageStart() {
        if (pendingPageStartUrl != null) {
            final String url = pendingPageStartUrl;
            final int queuedProgress = pendingProgress;
            pendingPageStartUrl = null;
            pendingProgress = -1;

            dispatchPageStart(url);
            if (queuedProgress >= 0) {
                dispatchProgress(queuedProgress);
            }
        }
    }

    public GeckoSession.SessionState getSessionState() {
        return sessionState;
    }

    @Override
    public void onPageStart(GeckoSession session, String url) {
        if (webView != null) {
            // Automation and document hooks run only for the view's own browser session; the
            // viewport, edge and content-blocking resets run for any session.
            if (webView.getBrowserSession() == session) {
                GeckoJavaScriptBridge jsBridge = webView.getJavaScriptBridge();
                if (jsBridge != null) {
                    jsBridge.onAutomationPageStart(url);
                }
                webView.onDocumentLoad();
            }
            webView.viewportNavigationStarted();
            webView.resetBottomEdgeCompensation();
            webView.clearContentBlockingEvents();
        }

        // Security info belongs to the previous page until onSecurityChange reports the new one.
        certificate = null;
        secureContext = false;

        // Clear stale external-response suppression when the URL has changed or the
        // suppressed PageStop has already been consumed.
        if (suppressedExternalResponseUrl != null
                && (!suppressExternalPageStop || !suppressedExternalResponseUrl.equals(url))) {
            // Example: after a download of a.zip whose stop is still pending, a page start for
            // a.zip keeps the suppression, while a start for b.html clears it.
            suppressedExternalResponseUrl = null;
            suppressExternalPageStop = false;
        }

        stopRequested = false;
        isLoading = true;

        // With useOnDownloadStart enabled, buffer this notification until the main-frame
        // response shows whether the navigation is an external (download) response.
        if (webView != null
                && webView.customSettings != null
                && Boolean.TRUE.equals(webView.customSettings.useOnDownloadStart)) {
            pendingPageStartUrl = url;
            pendingProgress = -1;
            return;
        }

        dispatchPageStart(url);
    }

    @Override
    public void onProgressChange(GeckoSession session, int value) {
        // After a stop request, progress is dropped until the next onPageStart.
        if (stopRequested) {
            return;
        }

        // Only the latest value is kept while waiting; for example, 10 then 60 leaves 60 to be
        // flushed.
        if (pendingPageStartUrl != null || suppressExternalPageStop) {
            this.pendingProgress = value;
            return;
        }

        dispatchProgress(value);
    }

    @Override
    public void onSessionStateChange(GeckoSession session, GeckoSession.SessionState state) {
        GeckoSession.ProgressDelegate.super.onSessionStateChange(session, state);

        if (webView != null && webView.getBrowserSession() == session) {
            GeckoJavaScriptBridge jsBridge = webView.getJavaScriptBridge();
            if (jsBridge != null) {
                jsBridge.onAutomationSessionState(state);
            }
        }

        sessionState = state;

        if (!pendingSessionStateCallbacks.isEmpty()) {
            // The list is copied and cleared before calling back, so a callback that queues itself
            // again waits for the next state instead of changing the list mid-loop.
            List<ValueCallback<GeckoSession.SessionState>> callbacks = new ArrayList<>(pendingSessionStateCallbacks);
            pendingSessionStateCallbacks.clear();
            for (ValueCallback<GeckoSession.SessionState> cb : callbacks) {
                cb.onReceiveValue(sessionState);
            }
        }
    }

    @Override
    public void onPageStop(GeckoSession session, boolean success) {
        if (webView != null && webView.getBrowserSession() == session) {
            GeckoJavaScriptBridge jsBridge = webView.getJavaScriptBridge();
            if (jsBridge != null) {
                jsBridge.onAutomationPageStop(success);
            }
        }

        isLoading = false;

        // Swallows exactly one stop after an external response, together with any buffered start
        // and progress.
        if (suppressExternalPageStop) {
            suppressExternalPageStop = false;
            stopRequested = false;
            pendingPageStartUrl = null;
            pendingProgress = -1;
            return;
        }

        if (!stopRequested && success) {
            // Flushes a start that is still buffered, for example when no main-frame response
            // arrived, so onLoadStart comes before onLoadStop.
            flushPendingPageStart();

            if (webView != null && webView.channelDelegate != null) {
                webView.channelDelegate.onLoadStop(currentUrl);
                if (webView.zalnezoBrowserDelegate != null) {
                    webView.zalnezoBrowserDelegate.didFinishNavigation(currentUrl);
                }
            }
        } else {
            // Failed or stopped loads report no stop and discard the buffered notifications.
            stopRequested = false;
            pendingPageStartUrl = null;
            pendingProgress = -1;
        }
    }

    @Override
    public void onSecurityChange(GeckoSession session, GeckoSession.ProgressDelegate.SecurityInformation securityInfo) {
        certificate = securityInfo.certificate != null ? new SslCertificate(securityInfo.certificate) : null;
        secureContext = securityInfo.isSecure;
    }

    public void markExternalResponse(String responseUrl) {
        // Falls back to the buffered start URL when responseUrl is null or empty; marking the same
        // URL twice changes nothing.
        final String targetUrl = responseUrl != null && !responseUrl.isEmpty()
                ? responseUrl
                : pendingPageStartUrl;
        if (targetUrl != null && targetUrl.equals(suppressedExternalResponseUrl)) {
            return;
        }
        suppressedExternalResponseUrl = targetUrl;
        suppressExternalPageStop = true;
        pendingPageStartUrl = null;
        pendingProgress = -1;
        isLoading = false;
    }

    /**
     * Emits any buffered start so listeners see the load begin, then marks loading as finished.
     */
    public void prepareMainFrameLoadError() {
        flushPendingPageStart();
        isLoading = false;
        pendingProgress = -1;
    }

    /**
     * Also drops any external-response suppression, so the following onPageStop takes the stopped
     * branch and resets stopRequested.
     */
    public void markStopRequested() {
        stopRequested = true;
        isLoading = false;
        progress = 0;
        pendingPageStartUrl = null;
        pendingProgress = -1;
        suppressedExternalResponseUrl = null;
        suppressExternalPageStop = false;
    }

    /**
     * A download leads to suppression; otherwise any buffered start is released.
     */
    public void onMainFrameResponse(String responseUrl, boolean downloaded) {
        if (downloaded) {
            markExternalResponse(responseUrl);
            return;
        }

        flushPendingPageStart();
    }

    /**
     * Answered at the next onSessionStateChange, not with the current sessionState.
     */
    public void requestSessionState(ValueCallback<GeckoSession.SessionState> callback) {
        pendingSessionStateCallbacks.add(callback);
    }

    /**
     * Sets the state without notifying waiting callbacks.
     */
    public void setSessionState(GeckoSession.SessionState sessionState) {
        this.sessionState = sessionState;
    }

    /**
     * Updates {@link #currentUrl}.
     *
     * <p>No-op when {@code url} is {@code null} or empty.
     */
    public void updateCurrentUrl(String url) {
        if (url != null && !url.isEmpty()) {
            currentUrl = url;
        }
    }
}
