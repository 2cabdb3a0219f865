/*
 * Puts one GeckoSession on screen for Dart and routes everything about it. prepare builds the
 * delegates and page bridge and attaches a session, makeInitialLoad then joins the bridge and
 * starts the first load, and dispose lets it all go. Every navigation passes through one
 * NavigationAdmission, so loads run one after another and none are accepted after dispose. A
 * session can be swapped for a popup's parked one, or parked for keep-alive and reopened from
 * saved state. The view also reads its own pixels for screenshots, edge colours and a scene
 * texture, and uses the page's viewport report to compensate bottom-edge overscroll.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.TextureView;

import androidx.core.view.WindowInsetsCompat;

import com.zalnezo.webview.android.geckoview.WebViewScreenshot;
import com.zalnezo.webview.android.geckoview.ZalnezoWebViewFlutterPlugin;
import com.zalnezo.webview.android.geckoview.find_interaction.FindInteractionController;
import com.zalnezo.webview.android.geckoview.types.URLRequest;
import com.zalnezo.webview.android.geckoview.types.UserScript;
import com.zalnezo.webview.android.geckoview.webview.WebViewChannelDelegate;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;
import com.zalnezo.webview.android.geckoview.zalnezo_browser.ZalnezoBrowserDelegate;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.OverscrollGeckoSession;
import org.mozilla.geckoview.PanZoomController;
import org.mozilla.geckoview.WebExtension;

/**
 * The web view that Dart shows: a GeckoView over one session, with the delegates that report the
 * session to Dart, the page bridge, and one navigation admitted at a time.
 */
public class ZalnezoWebView extends GeckoView {
    static final String LOG_TAG = "ZalnezoWebView";

    public ZalnezoWebViewFlutterPlugin plugin;
    public Integer windowId;
    public ZalnezoWebViewSettings customSettings;
    public WebViewChannelDelegate channelDelegate;
    public ZalnezoBrowserDelegate zalnezoBrowserDelegate;
    public FindInteractionController findInteractionController;
    /**
     * Used to post the visible-session refresh and to hand scene-snapshot replies back to the main
     * thread.
     */
    public final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    private final List<UserScript> initialUserScripts;
    /**
     * Keyed so that each caller can replace or remove only its own listener; LinkedHashMap keeps
     * insertion order, which is the order the listeners run in.
     */
    private final Map<String, androidx.core.view.OnApplyWindowInsetsListener> windowInsetsListeners = new LinkedHashMap<>();
    private final BottomEdgeCompensation bottomEdgeCompensation = new BottomEdgeCompensation();
    /**
     * The session this view owns. It can differ from GeckoView's getSession() after
     * releaseSession, which is what refreshVisibleSession checks.
     */
    private GeckoSession session;
    private ZalnezoWebViewCallbacks callbacks;
    private GeckoJavaScriptBridge javaScriptBridge;
    private ZalnezoWebViewProgressDelegate progressDelegate;
    private ZalnezoWebViewPromptDelegate promptDelegate;
    private ZalnezoWebViewPermissionDelegate permissionDelegate;
    private ZalnezoWebViewNavigationDelegate navigationDelegate;
    private NavigationAdmission navigationAdmission;
    private WebViewSceneSnapshot sceneSnapshot;
    /** Dart's latest viewport for the page, and the page's own latest report. */
    private JSONObject viewport;
    private JSONObject pageViewport;
    /**
     * Set once the bridge has joined a session, either through the installed extension in prepare
     * or through attachBridge. A swapped-in popup session is joined only when this is true.
     */
    private boolean bridgeAttached;
    /**
     * Once a popup's session is shown, makeInitialLoad skips this view's own load so that it does
     * not replace what the opener asked for.
     */
    private boolean windowSessionAttached;
    /**
     * Set by onDocumentLoad and not cleared anywhere in this class; from then on, navigations wait
     * for the initial user scripts.
     */
    private boolean documentLoaded;
    /**
     * Merges refresh requests: the first posted refresh clears the flag, so the later posted runs
     * find it false and do nothing.
     */
    private boolean needsVisibleSessionRefresh;

    public ZalnezoWebView(Context context, ZalnezoWebViewFlutterPlugin plugin, Object messenger, Integer windowId,
            ZalnezoWebViewSettings customSettings, Map<String, Object> contextMenu, List<UserScript> userScripts) {
        super(context);
        this.plugin = plugin;
        this.windowId = windowId;
        this.customSettings = customSettings;
        this.initialUserScripts = userScripts;
        // Every keyed listener sees the insets; the view then applies them as it would alone.
        setOnApplyWindowInsetsListener((view, insets) -> {
            WindowInsetsCompat compat = WindowInsetsCompat.toWindowInsetsCompat(insets);
            // Iterates a copy so a listener can add or remove listeners during dispatch without a
            // ConcurrentModificationException.
            for (androidx.core.view.OnApplyWindowInsetsListener listener : new ArrayList<>(windowInsetsListeners.values())) {
                listener.onApplyWindowInsets(view, compat);
            }
            // The listeners' return values are ignored and the view applies the original insets,
            // so listeners can only observe them.
            return view.onApplyWindowInsets(insets);
        });
    }

    /**
     * Opens a new session, or takes the given one (an automation tab's, already open, with the
     * installed bridge extension), and joins the delegates and the page bridge to it.
     */
    public void prepare(GeckoSession adopted, WebExtension extension) {
        // All delegates are built before attachSession, which installs them on the session;
        // attaching first would leave the session with null delegates.
        callbacks = new ZalnezoWebViewCallbacks(this);
        progressDelegate = new ZalnezoWebViewProgressDelegate(plugin, this);
        promptDelegate = new ZalnezoWebViewPromptDelegate(this);
        permissionDelegate = new ZalnezoWebViewPermissionDelegate(plugin, this);
        navigationDelegate = new ZalnezoWebViewNavigationDelegate(this);
        navigationAdmission = new NavigationAdmission(callbacks, callbacks);
        javaScriptBridge = new GeckoJavaScriptBridge(this);
        // A fresh session uses default settings and is opened by attachSession; an adopted session
        // is already open and is only shown.
        attachSession(adopted != null ? adopted : new OverscrollGeckoSession(new GeckoSessionSettings.Builder().build()));
        if (extension != null) {
            // Marked first so that attachBridge, reached later from makeInitialLoad, does not join
            // the bridge a second time.
            bridgeAttached = true;
            javaScriptBridge.attachInstalledExtension(session, extension);
        }
        if (!initialUserScripts.isEmpty()) {
            // When there are no scripts, nothing is registered, and awaitReady never waits for
            // registration.
            javaScriptBridge.registerInitialUserScripts(registrations(initialUserScripts));
        }
    }

    /** Dart's user scripts as the page bridge registers them. */
    public static List<GeckoJavaScriptBridge.UserScriptRegistration> registrations(List<UserScript> scripts) {
        List<GeckoJavaScriptBridge.UserScriptRegistration> registrations = new ArrayList<>();
        // Copies id, source, injection time and match patterns one for one, keeping Dart's order.
        for (UserScript script : scripts) {
            registrations.add(new GeckoJavaScriptBridge.UserScriptRegistration(
                    script.id, script.source, script.injectionTime, script.matches));
        }
        return registrations;
    }

    private void attachSession(GeckoSession next) {
        session = next;
        next.setProgressDelegate(progressDelegate);
        next.setPromptDelegate(promptDelegate);
        next.setPermissionDelegate(permissionDelegate);
        next.setNavigationDelegate(navigationDelegate);
        // Only an OverscrollGeckoSession reports overscroll; a plain adopted session gets the
        // other delegates but no overscroll listener.
        if (next instanceof OverscrollGeckoSession) {
            ((OverscrollGeckoSession) next).setOverscrollListener(callbacks);
        }
        if (!next.isOpen()) {
            // Opens against the process runtime, which the manager makes when the plug-in starts.
            next.open(ZalnezoWebViewManager.geckoRuntime);
        }
        setSession(next);
    }

    /** The bridge joins the session that the first load uses, once. */
    private void attachBridge() {
        if (!bridgeAttached) {
            bridgeAttached = true;
            javaScriptBridge.attach(session);
        }
    }

    /** Shows the session parked for this view's window in place of its own, which is closed. */
    public void attachPendingWindowSession(GeckoSession parked, Runnable onAttached) {
        // The old session is kept in a local and closed only after the parked session has taken
        // its place on screen.
        GeckoSession own = session;
        releaseSession();
        attachSession(parked);
        // The bridge follows to the new session only if it had already joined the old one;
        // otherwise attachBridge joins whichever session is shown at the first load.
        if (bridgeAttached) {
            javaScriptBridge.attach(parked);
        }
        closeSession(own);
        windowSessionAttached = true;
        onAttached.run();
    }

    /**
     * The first load from the creation parameters: initialUrlRequest {url, headers}, else
     * initialData {data, mimeType, encoding}. A window's session loads what its opener asked for.
     */
    @SuppressWarnings("unchecked")
    public void makeInitialLoad(HashMap<String, Object> params) {
        // Runs before the windowSessionAttached check, so the bridge joins the shown session even
        // when no load follows.
        attachBridge();
        if (windowSessionAttached) {
            return;
        }
        CompletableFuture<Void> load = null;
        // When both keys are present, initialUrlRequest wins.
        if (params.get("initialUrlRequest") != null) {
            load = loadRequest(URLRequest.fromMap((Map<String, Object>) params.get("initialUrlRequest")));
        } else if (params.get("initialData") != null) {
            load = loadData(new HashMap<>((Map<String, Object>) params.get("initialData")));
        }
        // load is null when neither key is set, or when navigate returned null because the view
        // was already disposed.
        if (load != null) {
            // A failure is only logged; nothing here reports the initial load back to Dart.
            load.whenComplete((ignored, error) -> handleCompletion(error, ignored));
        }
    }

    public GeckoSession getBrowserSession() {
        return session;
    }

    public GeckoJavaScriptBridge getJavaScriptBridge() {
        return javaScriptBridge;
    }

    public ZalnezoWebViewProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public String getUrl() {
        return progressDelegate == null ? null : progressDelegate.currentUrl;
    }

    public boolean canGoBack() {
        return navigationDelegate != null && navigationDelegate.canGoBack;
    }

    // Navigations: each waits for the one before it and is null once the view is disposed.

    private CompletableFuture<Void> navigate(Runnable action) {
        // Read into a local because dispose sets the field to null.
        NavigationAdmission admission = navigationAdmission;
        // supplyFromRunnable runs the action and supplies an already completed future, so the
        // admission is told the step is done as soon as the load call is issued, not when the page
        // finishes loading.
        return admission == null ? null
                : admission.submitAsync(() -> (CompletableFuture<Void>) supplyFromRunnable(action));
    }

    public CompletableFuture<Void> loadUrl(String url) {
        return navigate(() -> handleUrl(this, url));
    }

    public CompletableFuture<Void> loadRequest(URLRequest request) {
        return navigate(() -> handleUrlRequest(this, request));
    }

    public CompletableFuture<Void> loadData(HashMap<String, Object> data) {
        return navigate(() -> loadDataUri(this, data));
    }

    public CompletableFuture<Void> reload() {
        // The session is read when the action runs, not when the call is queued, so the session
        // attached at that time is the one used.
        return navigate(() -> session.reload());
    }

    public CompletableFuture<Void> goBack() {
        return navigate(() -> session.goBack());
    }

    public CompletableFuture<Void> goForward() {
        return navigate(() -> session.goForward());
    }

    /** Cancels a navigation still waiting, and the current load with its remaining events. */
    public void stopLoading() {
        // Cancelling first keeps a queued navigation from starting after the stop.
        if (navigationAdmission != null) {
            navigationAdmission.cancel();
        }
        if (session != null) {
            // session is non-null only after prepare, so progressDelegate exists here; the
            // delegate is told before stop is called, so it already knows when the stop's events
            // arrive.
            progressDelegate.markStopRequested();
            session.stop();
        }
    }

    static void handleUrl(ZalnezoWebView view, String url) {
        view.session.loadUri(url);
    }

    static void handleUrlRequest(ZalnezoWebView view, URLRequest request) {
        GeckoSession.Loader loader = new GeckoSession.Loader().uri(request.url);
        // Only the request's URL and headers reach the loader; its method and body are not passed
        // on.
        if (request.headers != null) {
            loader.additionalHeaders(request.headers);
        }
        view.session.load(loader);
    }

    /** Loads {data, mimeType, encoding} as a data URI. */
    static void loadDataUri(ZalnezoWebView view, HashMap<String, Object> data) {
        // A missing mimeType or encoding falls back to text/html and utf-8, so {data} alone loads
        // as data:text/html;charset=utf-8;base64, followed by the bytes.
        String mimeType = data.get("mimeType") != null ? (String) data.get("mimeType") : "text/html";
        String encoding = data.get("encoding") != null ? (String) data.get("encoding") : "utf-8";
        // A missing data value becomes the text "null" through String.valueOf, and an encoding
        // name Java does not know makes Charset.forName throw.
        byte[] bytes = String.valueOf(data.get("data")).getBytes(java.nio.charset.Charset.forName(encoding));
        // NO_WRAP keeps the URI on one line, and the charset named in the URI is the one that
        // encoded the bytes, so the page decodes them the same way.
        view.session.loadUri("data:" + mimeType + ";charset=" + encoding + ";base64,"
                + Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    static Object supplyFromRunnable(Runnable action) {
        // An exception from the action propagates to the caller instead of completing the future
        // exceptionally.
        action.run();
        return CompletableFuture.completedFuture(null);
    }

    static Object supplyReload(ZalnezoWebView view) {
        return supplyFromRunnable(view.session::reload);
    }

    static void handleCompletion(Throwable error, Void ignored) {
        if (error != null) {
            Log.w(LOG_TAG, "Initial load did not run", error);
        }
    }

    /**
     * Navigations run once the session is open; after a page has loaded, also once the initial
     * user scripts are registered, so that they reach the next document.
     */
    static void awaitReady(ZalnezoWebView view, Runnable task, NavigationAdmission.Failure failure) {
        // A missing or closed session fails the task instead of running it, which covers a
        // navigation still queued at dispose.
        if (view.session == null || !view.session.isOpen()) {
            failure.fail(new IllegalStateException("WebView is disposed"));
        } else if (view.initialUserScripts.isEmpty() || !view.documentLoaded) {
            task.run();
        } else {
            // Otherwise the task waits for initialScriptsReady, and a failure there fails the
            // navigation too.
            view.javaScriptBridge.initialScriptsReady().accept(ignored -> runAfterResult(task, ignored), failure::fail);
        }
    }

    /** Ends the wait for rendered content with this request id; no view here waits for it. */
    static void runForId(int requestId) {
    }

    static void runAfterResult(Runnable task, Void ignored) {
        task.run();
    }

    static void postRunnable(ZalnezoWebView view, Runnable runnable) {
        view.mainLooperHandler.post(runnable);
    }

    static void deliverResult(Consumer<Object> callback, Object value) {
        callback.accept(value);
    }

    static void deliverError(Consumer<Object> callback, RuntimeException error) {
        callback.accept(error);
    }

    /** A load's failure goes to its callback where the load delivers its outcome. */
    static void completeLoadAction(LoadAction action, Consumer<Object> callback, Throwable error) {
        // A checked Throwable is wrapped so the callback always receives a RuntimeException,
        // delivered wherever the LoadAction runs its delivery.
        RuntimeException failure = error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
        action.execute(() -> deliverError(callback, failure));
    }

    // Per-page state, reset when the browser session starts a page.

    public void onDocumentLoad() {
        documentLoaded = true;
    }

    public void viewportNavigationStarted() {
        pageViewport = null;
    }

    public void resetBottomEdgeCompensation() {
        bottomEdgeCompensation.reset();
    }

    public void clearContentBlockingEvents() {
        // No content-blocking delegate is set on the session, so no events are kept.
    }

    /** The page reported its viewport; Dart gets it as JSON text. */
    public void receiveViewport(JSONObject payload) {
        // Stored even when no channel exists, because verticalRange reads it for overscroll; a
        // null payload clears the stored report and sends nothing to Dart.
        pageViewport = payload;
        if (channelDelegate != null && payload != null) {
            channelDelegate.onViewportChanged(payload.toString());
        }
    }

    /** Dart's viewport for the page; it is sent again each time a page reports ready. */
    public void sendViewport(JSONObject value) {
        viewport = value;
        publishViewport();
    }

    public void publishViewport() {
        // Nothing is sent until Dart has given a viewport; before prepare there is no bridge, so
        // the value is only kept for the next publish.
        if (viewport != null && javaScriptBridge != null) {
            javaScriptBridge.sendViewport(viewport);
        }
    }

    /** The page's own vertical scroll range in pixels, from its last viewport report. */
    private int verticalRange() {
        JSONObject page = pageViewport;
        if (page == null) {
            return 0;
        }
        // Scroll height minus visible height in CSS pixels, times density. For example,
        // scrollHeight 2000 and height 800 at density 2.5 give 1200 × 2.5 = 3000 device pixels.
        // Missing keys count as 0, and a page shorter than its viewport gives a negative range.
        double cssPixels = page.optDouble("scrollHeight", 0) - page.optDouble("height", 0);
        return (int) Math.round(cssPixels * getResources().getDisplayMetrics().density);
    }

    static void handleOverscroll(ZalnezoWebView view, float x, float y) {
        // Only the vertical overscroll is used; when the compensation reports a change, the view
        // is laid out again.
        if (view.bottomEdgeCompensation.onOverscroll(y, view.verticalRange())) {
            view.requestLayout();
        }
    }

    /** How the page took a touch; no touch result is asked for, so none arrives. */
    static void onInputResult(ZalnezoWebView view, PanZoomController.InputResultDetail detail) {
    }

    public void addWindowInsetsListener(String key, androidx.core.view.OnApplyWindowInsetsListener listener) {
        windowInsetsListeners.put(key, listener);
    }

    public void removeWindowInsetsListener(String key) {
        windowInsetsListeners.remove(key);
    }

    // Keep-alive: the view and its session outlive the platform view until Dart reuses them.

    public GeckoSession suspendForKeepAlive() {
        // Hidden and deactivated before the session is released from GeckoView, so it stops
        // rendering while kept.
        setVisibility(GONE);
        if (session != null) {
            session.setActive(false);
        }
        // releaseSession detaches the session from the view, but the field still holds it; that is
        // what is returned and what resumeFromKeepAlive shows again.
        releaseSession();
        return session;
    }

    public void resumeFromKeepAlive() {
        if (session == null) {
            return;
        }
        // If the session was closed meanwhile, it is reopened and refilled from the progress
        // delegate's saved state, or from the last URL.
        if (!session.isOpen()) {
            session.open(ZalnezoWebViewManager.geckoRuntime);
            restoreSessionState(this, session, progressDelegate.getSessionState(), getUrl());
        }
        setSession(session);
        session.setActive(true);
    }

    public void markNeedsVisibleSessionRefresh() {
        needsVisibleSessionRefresh = true;
        // Posted rather than run now, so the refresh happens on a later pass of the main thread.
        mainLooperHandler.post(() -> refreshVisibleSession(this));
    }

    /** Shows the view's session again if a refresh was asked for. */
    static void refreshVisibleSession(ZalnezoWebView view) {
        if (view.needsVisibleSessionRefresh && view.session != null) {
            view.needsVisibleSessionRefresh = false;
            // setSession is called only when GeckoView shows another session or none, so a session
            // already shown is not attached again.
            if (view.getSession() != view.session) {
                view.setSession(view.session);
            }
            view.session.setActive(true);
        }
    }

    static void restoreSessionState(ZalnezoWebView view, GeckoSession session, GeckoSession.SessionState state, String url) {
        // Saved state wins over the URL; with neither, nothing loads and the reopened session
        // stays blank.
        if (state != null) {
            session.restoreState(state);
            // The restored state is stored back so that a later reopen can use it again.
            view.progressDelegate.setSessionState(state);
        } else if (url != null) {
            session.loadUri(url);
        }
    }

    static void closeSession(GeckoSession session) {
        // Accepts null and skips closed sessions, so callers can pass an old or missing session.
        if (session != null && session.isOpen()) {
            session.close();
        }
    }

    // Pixels.

    static void captureScreenshot(ZalnezoWebView view, WebViewScreenshot.ScreenshotRequest request,
            WebViewScreenshot.NullableResult<WebViewScreenshot.ScreenshotFrame> result) {
        // The crop and scale run in the result's map; a null frame from screenshotFrame (a region
        // off the view) is what the success path then receives.
        view.capturePixels().map(bitmap -> view.screenshotFrame(bitmap, request))
                .accept(new ScreenshotConsumer(result, 0)::accept, new ScreenshotConsumer(result, 1)::accept);
    }

    static void replyScreenshot(WebViewScreenshot.NullableResult result, Object frame) {
        result.success((WebViewScreenshot.ScreenshotFrame) frame);
    }

    /** The crop of region (null when it misses the view), scaled to targetWidth, as RGBA rows. */
    private WebViewScreenshot.ScreenshotFrame screenshotFrame(Bitmap bitmap, WebViewScreenshot.ScreenshotRequest request) {
        // The region and targetWidth arrive in logical pixels and are multiplied by density to get
        // bitmap pixels.
        float density = getResources().getDisplayMetrics().density;
        Rect crop = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        WebViewScreenshot.ScreenshotRegion region = request.getRegion();
        // intersect clips crop to the region and returns false when they do not overlap. For
        // example, region (100, 50, 200 × 100) at density 2 becomes crop (200, 100)–(600, 300).
        if (region != null && !crop.intersect((int) Math.round(region.getX() * density),
                (int) Math.round(region.getY() * density),
                (int) Math.round((region.getX() + region.getWidth()) * density),
                (int) Math.round((region.getY() + region.getHeight()) * density))) {
            return null;
        }
        Bitmap frame = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        Double targetWidth = request.getTargetWidth();
        if (targetWidth != null && targetWidth > 0) {
            // Height keeps the crop's aspect ratio. For example, a 400 × 200 crop with targetWidth
            // 100 at density 2 gives width 200 and height round(200 · 200 / 400) = 100; both sides
            // are at least 1.
            int width = Math.max(1, (int) Math.round(targetWidth * density));
            frame = Bitmap.createScaledBitmap(frame, width,
                    Math.max(1, Math.round((float) crop.height() * width / crop.width())), true);
        }
        int[] argb = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(argb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        // Each ARGB int becomes R, G, B and A bytes: shifts by 16, 8 and 0 take the colour bytes,
        // and the unsigned shift by 24 takes alpha.
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        // getPixels returns unpremultiplied colours, hence premultipliedAlpha false; rows are
        // packed with no padding at width × 4 bytes each.
        return new WebViewScreenshot.ScreenshotFrame.Builder().setPixels(rgba)
                .setWidth((long) frame.getWidth()).setHeight((long) frame.getHeight())
                .setRowBytes(frame.getWidth() * 4L).setFormat(WebViewScreenshot.ScreenshotPixelFormat.RGBA8888)
                .setPremultipliedAlpha(false).build();
    }

    /**
     * The page's edge colours (top, right, bottom, left; null where a band has none) inside Dart's
     * insets in logical pixels, sampled from the display's TextureView; null without one, or when
     * it goes or is resized meanwhile.
     */
    public void sampleEdgeColor(float top, float right, float bottom, float left, Consumer<List<?>> consumer) {
        for (int i = 0; i < getChildCount(); i++) {
            // The first TextureView child is sampled, with Dart's insets converted from logical to
            // device pixels.
            if (getChildAt(i) instanceof TextureView) {
                float density = getResources().getDisplayMetrics().density;
                RenderedEdgeColor.capture((TextureView) getChildAt(i), density, top * density, right * density,
                        bottom * density, left * density, new ScreenshotConsumer(consumer, 2));
                return;
            }
        }
        // With no TextureView child, the consumer gets null at once.
        consumer.accept(null);
    }

    /** A new scene texture for Dart, retiring the previous one; answers its texture id. */
    public long createSceneSnapshot() {
        // Only one scene texture exists at a time; the old one is released before the new one is
        // registered.
        releaseSceneSnapshot();
        sceneSnapshot = new WebViewSceneSnapshot(plugin.textureRegistry, this);
        return sceneSnapshot.id();
    }

    /** Draws the view's pixels into the scene texture. */
    public void captureSceneSnapshot(MethodChannel.Result reply) {
        // Held in a local so the capture writes to the texture that is current at the call, even
        // if createSceneSnapshot replaces the field before the pixels arrive.
        WebViewSceneSnapshot snapshot = sceneSnapshot;
        if (snapshot == null) {
            reply.error("scene-pixels", "Scene texture retired", null);
            return;
        }
        // Errors answer Dart with the same scene-pixels code as the retired case above.
        capturePixels().accept(bitmap -> snapshot.capture(bitmap, ForkJoinPool.commonPool(), mainLooperHandler, reply),
                error -> replyError(reply, error));
    }

    public void releaseSceneSnapshot() {
        if (sceneSnapshot != null) {
            sceneSnapshot.release();
            sceneSnapshot = null;
        }
    }

    static void replyError(MethodChannel.Result reply, Throwable error) {
        reply.error("scene-pixels", error.getMessage(), null);
    }

    static void forwardList(Consumer<List<?>> consumer, List<?> values) {
        consumer.accept(values);
    }

    /**
     * Lets go of the delegates, the bridge, Dart's channel and the view's registration. The
     * session is closed only with disposeSession; an automation tab's session goes back to its
     * pool.
     */
    public void dispose(boolean disposeSession) {
        // Cleared here; the navigation delegate checks channelDelegate for null before reporting
        // errors to Dart.
        if (channelDelegate != null) {
            channelDelegate.dispose();
            channelDelegate = null;
        }
        if (plugin != null && plugin.zalnezoWebViewManager != null) {
            // Removed by identity, whatever id it was registered under.
            plugin.zalnezoWebViewManager.nativeWebViews.values().removeIf(view -> view == this);
        }
        if (navigationAdmission != null) {
            // With the field null, every later load, reload or history call returns null.
            navigationAdmission.close();
            navigationAdmission = null;
        }
        releaseSceneSnapshot();
        // These calls require that prepare has run. The navigation delegate, for one, drops its
        // view here, so late Gecko callbacks return early.
        javaScriptBridge.dispose();
        progressDelegate.dispose();
        promptDelegate.dispose();
        permissionDelegate.dispose();
        navigationDelegate.dispose();
        windowInsetsListeners.clear();
        // The field is cleared before releaseSession so that awaitReady fails queued tasks; the
        // local keeps the session for closing.
        GeckoSession own = session;
        session = null;
        releaseSession();
        // Without disposeSession, the session is left open for whoever still holds it.
        if (disposeSession) {
            closeSession(own);
        }
        findInteractionController = null;
        plugin = null;
    }
}
