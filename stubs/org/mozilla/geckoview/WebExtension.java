// Stand-in for GeckoView (not served): an installed web extension, described by its manifest.json.
// No extension script runs here. Its pages' side of native messaging, which GeckoView would run,
// is played through connectFromPage, messageFromPage and a Port's postFromPage and
// disconnectFromPage; every message that the app posts on a port goes to pageSide.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final String location;
    public final boolean isBuiltIn;
    public final MetaData metaData;
    /** The host permissions that the manifest asks for; an install prompt shows them. */
    final String[] origins;
    private final Action defaultAction;
    /** Shared by every copy of one installed extension (enable, disable and the like make copies). */
    private final Map<String, MessageDelegate> messageDelegates;
    private final ActionDelegate[] actionDelegate;
    private final TabDelegate[] tabDelegate;

    /** The page side of native messaging, which GeckoView would run: the start and tests play it. */
    public interface PageSide {
        /** A message that the app posted on a port. */
        void onAppMessage(Port port, JSONObject message);

        /** The app disconnected a port. */
        default void onAppDisconnect(Port port) {
        }
    }

    /** Sees every message that the app posts on any extension port; with none, they are dropped. */
    public static volatile PageSide pageSide;

    /** Reads a file of the extension's package by its path in the package. */
    interface PackageFiles {
        byte[] read(String path) throws IOException;
    }

    WebExtension(String id, String location, boolean isBuiltIn, JSONObject manifest, PackageFiles files) {
        this.id = id;
        this.location = location;
        this.isBuiltIn = isBuiltIn;
        // UUID.nameUUIDFromBytes derives this from the id, so one id always gets the same
        // moz-extension base URL, while Firefox gives each installed extension a random UUID.
        String baseUrl = "moz-extension://" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)) + "/";
        List<String> origins = new ArrayList<>();
        String[] permissions = permissions(manifest.optJSONArray("permissions"), origins);
        String[] optional = permissions(manifest.optJSONArray("optional_permissions"), new ArrayList<>());
        permissions(manifest.optJSONArray("host_permissions"), origins);
        this.origins = origins.toArray(new String[0]);
        metaData = new MetaData(manifest, baseUrl, permissions, optional, icon(manifest.optJSONObject("icons"), files),
                true, isBuiltIn);
        JSONObject action = manifest.optJSONObject("action");
        action = action != null ? action : manifest.optJSONObject("browser_action");
        action = action != null ? action : manifest.optJSONObject("page_action");
        String popup = action == null ? "" : action.optString("default_popup", "");
        defaultAction = action == null ? null : new Action(this, action.optString("default_title", null),
                null, null, null, true, popup.isEmpty() ? null : baseUrl + popup);
        messageDelegates = new HashMap<>();
        actionDelegate = new ActionDelegate[1];
        tabDelegate = new TabDelegate[1];
    }

    private WebExtension(WebExtension from, MetaData metaData) {
        id = from.id;
        location = from.location;
        isBuiltIn = from.isBuiltIn;
        origins = from.origins;
        this.metaData = metaData;
        defaultAction = from.defaultAction;
        messageDelegates = from.messageDelegates;
        actionDelegate = from.actionDelegate;
        tabDelegate = from.tabDelegate;
    }

    WebExtension withFlags(boolean enabled, boolean allowedInPrivateBrowsing) {
        return new WebExtension(this, new MetaData(metaData, enabled, allowedInPrivateBrowsing));
    }

    /** Permissions from a manifest list; match patterns go to origins instead. */
    private static String[] permissions(JSONArray list, List<String> origins) {
        List<String> permissions = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            String value = list.optString(i);
            if (value.equals("<all_urls>") || value.contains("://")) {
                origins.add(value);
            } else {
                permissions.add(value);
            }
        }
        return permissions.toArray(new String[0]);
    }

    /** The largest icon that the manifest names, or null when it names none or it can't be read. */
    private static Image icon(JSONObject icons, PackageFiles files) {
        String path = null;
        int largest = -1;
        for (Iterator<String> sizes = icons == null ? null : icons.keys(); sizes != null && sizes.hasNext(); ) {
            String size = sizes.next();
            int value = size.matches("\\d+") ? Integer.parseInt(size) : 0;
            if (value > largest) {
                largest = value;
                path = icons.optString(size);
            }
        }
        try {
            return path == null ? null : new Image(files.read(path.startsWith("/") ? path.substring(1) : path));
        } catch (IOException error) {
            return null;
        }
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public void setMessageDelegate(MessageDelegate messageDelegate, String nativeApp) {
        synchronized (messageDelegates) {
            if (messageDelegate == null) {
                messageDelegates.remove(nativeApp);
            } else {
                messageDelegates.put(nativeApp, messageDelegate);
            }
        }
    }

    /** A new action delegate is told the extension's default action, as GeckoView does. */
    public void setActionDelegate(ActionDelegate delegate) {
        actionDelegate[0] = delegate;
        if (delegate != null && defaultAction != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (actionDelegate[0] == delegate) {
                    delegate.onBrowserAction(this, null, defaultAction);
                }
            });
        }
    }

    public void setTabDelegate(TabDelegate delegate) {
        tabDelegate[0] = delegate;
    }

    private MessageDelegate messageDelegate(GeckoSession session, String nativeApp) {
        MessageDelegate delegate;
        if (session != null) {
            delegate = session.getWebExtensionController().messageDelegate(this, nativeApp);
        } else {
            synchronized (messageDelegates) {
                delegate = messageDelegates.get(nativeApp);
            }
        }
        if (delegate == null) {
            throw new IllegalStateException("Native app not accessible: " + nativeApp);
        }
        return delegate;
    }

    /**
     * Page side: a page of this extension calls connectNative(nativeApp), from a content script in
     * the session or, with no session, from the background. The app's delegate for that native app
     * (session-scoped or extension-wide) is told on the main thread. Throws when the app has none.
     */
    public Port connectFromPage(GeckoSession session, String nativeApp) {
        MessageDelegate delegate = messageDelegate(session, nativeApp);
        Port port = new Port(nativeApp, new MessageSender(this, session));
        onMain(() -> delegate.onConnect(port));
        return port;
    }

    /** Page side: sendNativeMessage(nativeApp, message); the result is the app's answer. */
    public GeckoResult<Object> messageFromPage(GeckoSession session, String nativeApp, Object message) {
        MessageDelegate delegate = messageDelegate(session, nativeApp);
        MessageSender sender = new MessageSender(this, session);
        GeckoResult<Object> reply = new GeckoResult<>();
        onMain(() -> {
            GeckoResult<Object> answer = delegate.onMessage(nativeApp, message, sender);
            if (answer == null) {
                reply.complete(null);
            } else {
                answer.accept(reply::complete, reply::completeExceptionally);
            }
        });
        return reply;
    }

    public static class MetaData {
        public final String name;
        public final String description;
        public final String version;
        public final String[] requiredPermissions;
        public final String[] optionalPermissions;
        public final Image icon;
        public final String baseUrl;
        public final String optionsPageUrl;
        public final boolean enabled;
        public final boolean allowedInPrivateBrowsing;

        MetaData(JSONObject manifest, String baseUrl, String[] permissions, String[] optional, Image icon,
                boolean enabled, boolean allowedInPrivateBrowsing) {
            name = manifest.optString("name", null);
            description = manifest.optString("description", null);
            version = manifest.optString("version", "");
            requiredPermissions = permissions;
            optionalPermissions = optional;
            this.icon = icon;
            this.baseUrl = baseUrl;
            JSONObject optionsUi = manifest.optJSONObject("options_ui");
            String options = optionsUi != null ? optionsUi.optString("page", "") : manifest.optString("options_page", "");
            optionsPageUrl = options.isEmpty() ? null : baseUrl + options;
            this.enabled = enabled;
            this.allowedInPrivateBrowsing = allowedInPrivateBrowsing;
        }

        MetaData(MetaData from, boolean enabled, boolean allowedInPrivateBrowsing) {
            name = from.name;
            description = from.description;
            version = from.version;
            requiredPermissions = from.requiredPermissions;
            optionalPermissions = from.optionalPermissions;
            icon = from.icon;
            baseUrl = from.baseUrl;
            optionsPageUrl = from.optionsPageUrl;
            this.enabled = enabled;
            this.allowedInPrivateBrowsing = allowedInPrivateBrowsing;
        }
    }

    /** A toolbar action. Clicking one with a popup asks the action delegate for a session to show it. */
    public static class Action {
        public final String title;
        public final String badgeText;
        public final Integer badgeBackgroundColor;
        public final Integer badgeTextColor;
        public final Boolean enabled;
        private final WebExtension extension;
        private final String popupUri;

        Action(WebExtension extension, String title, String badgeText, Integer badgeBackgroundColor,
                Integer badgeTextColor, Boolean enabled, String popupUri) {
            this.extension = extension;
            this.title = title;
            this.badgeText = badgeText;
            this.badgeBackgroundColor = badgeBackgroundColor;
            this.badgeTextColor = badgeTextColor;
            this.enabled = enabled;
            this.popupUri = popupUri;
        }

        public Action withDefault(Action defaultValue) {
            return new Action(extension,
                    title != null ? title : defaultValue.title,
                    badgeText != null ? badgeText : defaultValue.badgeText,
                    badgeBackgroundColor != null ? badgeBackgroundColor : defaultValue.badgeBackgroundColor,
                    badgeTextColor != null ? badgeTextColor : defaultValue.badgeTextColor,
                    enabled != null ? enabled : defaultValue.enabled,
                    popupUri != null ? popupUri : defaultValue.popupUri);
        }

        /** The popup page is loaded into the session that the delegate answers. */
        public void click() {
            ActionDelegate delegate = extension.actionDelegate[0];
            if (popupUri == null || delegate == null) {
                return;
            }
            GeckoResult<GeckoSession> session = delegate.onOpenPopup(extension, this);
            if (session != null) {
                session.accept(popup -> {
                    if (popup != null) {
                        popup.loadUri(popupUri);
                    }
                });
            }
        }
    }

    public interface ActionDelegate {
        default void onBrowserAction(WebExtension extension, GeckoSession session, Action action) {
        }

        default GeckoResult<GeckoSession> onOpenPopup(WebExtension extension, Action action) {
            return null;
        }

        default GeckoResult<GeckoSession> onTogglePopup(WebExtension extension, Action action) {
            return null;
        }
    }

    public interface TabDelegate {
        default GeckoResult<GeckoSession> onNewTab(WebExtension source, CreateTabDetails createDetails) {
            return null;
        }

        default void onOpenOptionsPage(WebExtension source) {
        }
    }

    public interface SessionTabDelegate {
        default GeckoResult<AllowOrDeny> onCloseTab(WebExtension source, GeckoSession session) {
            return GeckoResult.fromValue(AllowOrDeny.DENY);
        }

        default GeckoResult<AllowOrDeny> onUpdateTab(WebExtension source, GeckoSession session,
                UpdateTabDetails details) {
            return GeckoResult.fromValue(AllowOrDeny.DENY);
        }
    }

    /** What an extension's tabs.create asked for. */
    public static class CreateTabDetails {
        public Boolean active;
        public String cookieStoreId;
        public Boolean discarded;
        public Integer index;
        public Boolean openInReaderMode;
        public Boolean pinned;
        public String url;

        protected CreateTabDetails() {
        }
    }

    /** What an extension's tabs.update asked for. */
    public static class UpdateTabDetails {
        public Boolean active;
        public Boolean autoDiscardable;
        public Boolean highlighted;
        public Boolean muted;
        public Boolean pinned;

        protected UpdateTabDetails() {
        }
    }

    public static class PermissionPromptResponse {
        public final Boolean isPermissionsGranted;
        public final Boolean isPrivateModeGranted;
        public final Boolean isTechnicalAndInteractionDataGranted;

        public PermissionPromptResponse(Boolean isPermissionsGranted, Boolean isPrivateModeGranted,
                Boolean isTechnicalAndInteractionDataGranted) {
            this.isPermissionsGranted = isPermissionsGranted;
            this.isPrivateModeGranted = isPrivateModeGranted;
            this.isTechnicalAndInteractionDataGranted = isTechnicalAndInteractionDataGranted;
        }
    }

    public interface MessageDelegate {
        default GeckoResult<Object> onMessage(String nativeApp, Object message, MessageSender sender) {
            return null;
        }

        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    /** Who is on the page side: the extension and, for a content script, its session. */
    public static class MessageSender {
        public final WebExtension webExtension;
        public final GeckoSession session;

        MessageSender(WebExtension webExtension, GeckoSession session) {
            this.webExtension = webExtension;
            this.session = session;
        }
    }

    /** A native-messaging port between the app and one of the extension's pages. */
    public static class Port {
        public final String name;
        public final MessageSender sender;
        private volatile PortDelegate delegate;
        private volatile boolean disconnected;

        Port(String name, MessageSender sender) {
            this.name = name;
            this.sender = sender;
        }

        public void postMessage(JSONObject message) {
            PageSide side = pageSide;
            if (!disconnected && side != null) {
                side.onAppMessage(this, message);
            }
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public void disconnect() {
            if (disconnected) {
                return;
            }
            disconnected = true;
            PageSide side = pageSide;
            if (side != null) {
                side.onAppDisconnect(this);
            }
        }

        /** Page side: posts a message that reaches the port's delegate on the main thread. */
        public void postFromPage(Object message) {
            onMain(() -> {
                PortDelegate current = delegate;
                if (!disconnected && current != null) {
                    current.onPortMessage(message, this);
                }
            });
        }

        /** Page side: the page closes the port; its delegate is told on the main thread. */
        public void disconnectFromPage() {
            onMain(() -> {
                if (disconnected) {
                    return;
                }
                disconnected = true;
                PortDelegate current = delegate;
                if (current != null) {
                    current.onDisconnect(this);
                }
            });
        }
    }

    /** A session's own delegates for extensions, by extension id. */
    public static class SessionController {
        private final Map<String, Map<String, MessageDelegate>> messageDelegates = new HashMap<>();
        private final Map<String, SessionTabDelegate> tabDelegates = new HashMap<>();
        private final Map<String, ActionDelegate> actionDelegates = new HashMap<>();

        SessionController() {
        }

        public synchronized void setMessageDelegate(WebExtension extension, MessageDelegate delegate,
                String nativeApp) {
            Map<String, MessageDelegate> byApp = messageDelegates.computeIfAbsent(extension.id, id -> new HashMap<>());
            if (delegate == null) {
                byApp.remove(nativeApp);
            } else {
                byApp.put(nativeApp, delegate);
            }
        }

        public synchronized void setTabDelegate(WebExtension extension, SessionTabDelegate delegate) {
            tabDelegates.put(extension.id, delegate);
        }

        public synchronized void setActionDelegate(WebExtension extension, ActionDelegate delegate) {
            actionDelegates.put(extension.id, delegate);
        }

        synchronized MessageDelegate messageDelegate(WebExtension extension, String nativeApp) {
            Map<String, MessageDelegate> byApp = messageDelegates.get(extension.id);
            return byApp == null ? null : byApp.get(nativeApp);
        }
    }
}
