/*
 * Keeps one GeckoRuntime for the whole process and the tables that link Dart's ids to native web
 * views. When a page asks for a new window, its session is parked in windowWebViewSessions under
 * an id taken from windowAutoincrementId, and the web view that Dart then builds with that id
 * takes the session out. getOrCreateRuntime can be called from any thread, but the runtime is
 * always built on the main thread. dispose settles every parked session so that no page's window
 * request is left waiting.
 */
package com.zalnezo.webview.android.geckoview.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.FlutterWebView;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.ZalnezoWebView;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;

/**
 * Owns the process's GeckoRuntime and the sessions parked for web views under window ids. The
 * runtime is made when the plug-in builds this manager, because the extension manager built next
 * needs it, and it lives as long as the process.
 */
public class ZalnezoWebViewManager {
    protected static final String LOG_TAG = "ZalnezoWebViewManager";
    /**
     * Volatile so that a worker thread reading it in getOrCreateRuntime sees the runtime written
     * on the main thread. Views open their sessions against this field directly.
     */
    public static volatile GeckoRuntime geckoRuntime;

    public ZalnezoWebViewFlutterPlugin plugin;
    /** Sessions opened for a window or popup, waiting for the web view made with that window id. */
    public final Map<Integer, PendingWindowSession> windowWebViewSessions = new HashMap<>();
    /** The last window id handed out; each new window takes the next one. */
    public int windowAutoincrementId = 0;
    /** The web views that Dart shows, by platform view id. */
    public final Map<Integer, ZalnezoWebView> nativeWebViews = new HashMap<>();
    /** Web views kept for reuse by the next platform view with the same keepAliveId. */
    public final Map<String, FlutterWebView> keepAliveWebViews = new HashMap<>();

    public ZalnezoWebViewManager(ZalnezoWebViewFlutterPlugin plugin) {
        this.plugin = plugin;
        // The returned runtime is dropped here; by the time this returns, the static field holds
        // it for everyone else.
        getOrCreateRuntime(plugin.applicationContext);
    }

    /**
     * The process's runtime, made on first use. GeckoRuntime is made on the main thread only, so a
     * worker's call waits for the main thread to make it.
     */
    public static GeckoRuntime getOrCreateRuntime(Context context) {
        GeckoRuntime runtime = geckoRuntime;
        if (runtime != null) {
            return runtime;
        }
        Context applicationContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return createRuntime(applicationContext);
        }
        // From a worker, creation is posted to the main looper and this thread blocks on the
        // FutureTask. A main-thread caller takes the branch above instead, so it never waits on
        // itself.
        FutureTask<GeckoRuntime> task = new FutureTask<>(() -> createRuntime(applicationContext));
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Waits at most 15 seconds. A timeout, or an exception thrown by GeckoRuntime.create
            // inside the task, reaches the second catch and is rethrown as IllegalStateException.
            return task.get(15_000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            // Restores the interrupt flag, which task.get cleared, so the caller still sees it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while creating the GeckoRuntime", error);
        } catch (Exception error) {
            throw new IllegalStateException("Could not create the GeckoRuntime", error);
        }
    }

    // Runs on the main thread only, so two callers can't both make a runtime.
    private static GeckoRuntime createRuntime(Context applicationContext) {
        // Checked again because two workers can both pass the fast-path check before either posted
        // task runs; the second task then returns the first runtime.
        if (geckoRuntime == null) {
            geckoRuntime = GeckoRuntime.create(applicationContext);
        }
        return geckoRuntime;
    }

    public static void replyVoidSuccess(MethodChannel.Result result, Void ignored) {
        result.success(null);
    }

    public static void replyError(MethodChannel.Result result, Throwable error) {
        // Dart gets LOG_TAG as the error code and the throwable's message, which may be null, with
        // no details.
        result.error(LOG_TAG, error.getMessage(), null);
    }

    /**
     * Kept web views are disposed for good, and parked sessions that no web view took are closed
     * and answered null; the runtime stays for the process.
     */
    public void dispose() {
        for (FlutterWebView kept : keepAliveWebViews.values()) {
            kept.setKeepAliveId(null);
            kept.dispose();
        }
        keepAliveWebViews.clear();
        for (PendingWindowSession pending : windowWebViewSessions.values()) {
            if (pending.session.isOpen()) {
                pending.session.close();
            }
            // Completing with null answers the page's window request with no session, so Gecko is
            // not left waiting on it.
            pending.result.complete(null);
        }
        windowWebViewSessions.clear();
        plugin = null;
    }

    /**
     * A session parked under a window id. result completes with the session when a web view takes
     * it, or with null when that web view goes first.
     */
    public static final class PendingWindowSession {
        public final GeckoResult<GeckoSession> result;
        public final GeckoSession session;

        public PendingWindowSession(GeckoResult<GeckoSession> result, GeckoSession session) {
            this.result = result;
            this.session = session;
        }
    }
}
