// Stand-in for GeckoView (not served): a browsing session. Once open on the runtime it "loads" a
// URI by reporting it to its delegates on the main looper, in order: location change, page start,
// progress, page stop (success), then the history state; it keeps a back/forward history. It
// renders nothing and runs no page JavaScript, so no prompt, permission or popup arises.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.security.cert.X509Certificate;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GeckoSession {
    private final GeckoSessionSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private GeckoRuntime runtime;
    private boolean active;
    private GeckoDisplay display;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private NavigationDelegate navigationDelegate;
    private HistoryDelegate historyDelegate;
    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings != null ? settings : new GeckoSessionSettings.Builder().build();
    }

    public static String getDefaultUserAgent() {
        return "Mozilla/5.0 (Android 15; Mobile; rv:140.0) Gecko/140.0";
    }

    public void open(GeckoRuntime runtime) {
        if (isOpen()) {
            throw new IllegalStateException("Session is open");
        }
        this.runtime = runtime;
    }

    public boolean isOpen() {
        return runtime != null;
    }

    public void close() {
        runtime = null;
        handler.removeCallbacksAndMessages(null);
    }

    public void loadUri(String uri) {
        load(new Loader().uri(uri));
    }

    public void load(Loader loader) {
        // Additional headers are kept in the loader but never used here, unlike GeckoView, which
        // sends them with the request.
        String uri = loader.uri;
        post(() -> {
            history.subList(index + 1, history.size()).clear();
            history.add(uri);
            visit(history.size() - 1);
        });
    }

    /** Goes back to a saved history and reports its current entry. */
    public void restoreState(SessionState state) {
        post(() -> {
            history.clear();
            history.addAll(state.uris);
            visit(state.index);
        });
    }

    public void reload() {
        post(() -> {
            if (index >= 0) {
                visit(index);
            }
        });
    }

    public void goBack() {
        post(() -> {
            if (index > 0) {
                visit(index - 1);
            }
        });
    }

    public void goForward() {
        post(() -> {
            if (index + 1 < history.size()) {
                visit(index + 1);
            }
        });
    }

    /** Drops the navigations not yet reported. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable navigation) {
        handler.post(() -> {
            if (isOpen()) {
                navigation.run();
            }
        });
    }

    // Reports one navigation to the delegates in order; a delegate that closes the session ends it.
    private void visit(int target) {
        index = target;
        String uri = history.get(target);
        SessionState state = new SessionState(history, target);
        if (navigationDelegate != null) {
            navigationDelegate.onLocationChange(this, uri, new ArrayList<>(), false);
        }
        if (navigationDelegate != null && isOpen()) {
            navigationDelegate.onCanGoBack(this, target > 0);
        }
        if (progressDelegate != null && isOpen()) {
            progressDelegate.onPageStart(this, uri);
        }
        if (progressDelegate != null && isOpen()) {
            progressDelegate.onProgressChange(this, 100);
        }
        if (progressDelegate != null && isOpen()) {
            progressDelegate.onPageStop(this, true);
        }
        if (historyDelegate != null && isOpen()) {
            historyDelegate.onHistoryStateChange(this, state);
        }
        if (progressDelegate != null && isOpen()) {
            progressDelegate.onSessionStateChange(this, state);
        }
    }

    public void setActive(boolean active) {
        // Only the flag is stored here, unlike GeckoView, where an inactive session lowers its
        // memory use while it is not visible.
        this.active = active;
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public GeckoDisplay acquireDisplay() {
        if (display != null) {
            throw new IllegalStateException("Display already acquired");
        }
        display = new GeckoDisplay(this);
        return display;
    }

    public void releaseDisplay(GeckoDisplay display) {
        if (display != this.display) {
            throw new IllegalArgumentException("Display not attached");
        }
        this.display = null;
    }

    /** Overscroll reports come from the compositor; nothing composites here. */
    void updateOverscrollOffset(float x, float y) {
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void setHistoryDelegate(HistoryDelegate delegate) {
        historyDelegate = delegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public void setPermissionDelegate(PermissionDelegate delegate) {
        permissionDelegate = delegate;
    }

    public static class Loader {
        String uri;
        Map<String, String> headers;

        public Loader uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Loader additionalHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }
    }

    /** The history at one point: its entries and the current one; its text is the saved state. */
    public static class SessionState extends AbstractList<HistoryDelegate.HistoryItem>
            implements HistoryDelegate.HistoryList {
        private final List<String> uris;
        private final int index;

        SessionState(List<String> uris, int index) {
            this.uris = new ArrayList<>(uris);
            this.index = index;
        }

        @Override
        public HistoryDelegate.HistoryItem get(int position) {
            String uri = uris.get(position);
            return () -> uri;
        }

        @Override
        public int size() {
            return uris.size();
        }

        @Override
        public String toString() {
            return "{\"index\":" + index + ",\"history\":" + new JSONArray(uris) + "}";
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {
        }

        default void onPageStop(GeckoSession session, boolean success) {
        }

        default void onProgressChange(GeckoSession session, int progress) {
        }

        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {
        }

        default void onSessionStateChange(GeckoSession session, SessionState sessionState) {
        }

        class SecurityInformation {
            public final boolean isSecure;
            public final X509Certificate certificate;

            protected SecurityInformation(boolean isSecure, X509Certificate certificate) {
                this.isSecure = isSecure;
                this.certificate = certificate;
            }
        }
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {
        }
    }

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {
        }

        default void onCanGoBack(GeckoSession session, boolean canGoBack) {
        }

        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
            return null;
        }

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }
    }

    public interface HistoryDelegate {
        default void onHistoryStateChange(GeckoSession session, HistoryList historyList) {
        }

        interface HistoryItem {
            String getUri();
        }

        interface HistoryList extends List<HistoryItem> {
        }
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt) {
            return null;
        }

        /** The answer to a prompt; its text names the answer, e.g. "confirm 0" or "dismiss". */
        class PromptResponse {
            private final String answer;

            PromptResponse(String answer) {
                this.answer = answer;
            }

            @Override
            public String toString() {
                return answer;
            }
        }

        class BasePrompt {
            public PromptResponse dismiss() {
                return new PromptResponse("dismiss");
            }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            protected AlertPrompt(String message) {
                this.message = message;
            }
        }

        class ButtonPrompt extends BasePrompt {
            public final String message;

            protected ButtonPrompt(String message) {
                this.message = message;
            }

            public PromptResponse confirm(int selection) {
                return new PromptResponse("confirm " + selection);
            }

            public static class Type {
                public static final int POSITIVE = 0;
                public static final int NEGATIVE = 2;
            }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            protected TextPrompt(String message, String defaultValue) {
                this.message = message;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String text) {
                return new PromptResponse("confirm " + text);
            }
        }

        class PopupPrompt extends BasePrompt {
            public final String targetUri;

            protected PopupPrompt(String targetUri) {
                this.targetUri = targetUri;
            }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) {
                return new PromptResponse("confirm " + allowOrDeny);
            }
        }
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 5;
        int PERMISSION_AUTOPLAY_AUDIBLE = 6;

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {
            callback.reject();
        }

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) {
            return null;
        }

        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video,
                MediaSource[] audio, MediaCallback callback) {
            callback.reject();
        }

        interface Callback {
            default void grant() {
            }

            default void reject() {
            }
        }

        interface MediaCallback {
            default void grant(MediaSource video, MediaSource audio) {
            }

            default void reject() {
            }
        }

        class MediaSource {
            protected MediaSource() {
            }
        }

        class ContentPermission {
            public static final int VALUE_ALLOW = 1;
            public static final int VALUE_DENY = 2;

            public final String uri;
            public final int permission;
            public final int value;

            protected ContentPermission(String uri, int permission, int value) {
                this.uri = uri;
                this.permission = permission;
                this.value = value;
            }
        }
    }
}
