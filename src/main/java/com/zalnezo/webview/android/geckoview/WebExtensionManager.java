/*
 * Connects GeckoView's WebExtension controller to a host-side extension workspace that talks over
 * the plugin's messenger. Calls from the host arrive through the five *Api interfaces this class
 * registers: listing, install, enable and uninstall, badge queries, workspace snapshots and tab
 * attachment. Gecko callbacks go out through workspaceApi, popupApi, permissionApi and
 * actionUpdatesApi: action updates, popup and tab requests, and permission prompts. The maps share
 * the tab state. browserTabs and createdTabs link host tab ids to Gecko sessions, browserActions
 * and tabActions cache action state, and the active-tab fields decide which sessions get
 * setTabActive. The GeckoRuntime must exist before construction, and dispose undoes the
 * registrations.
 */
package com.zalnezo.webview.android.geckoview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;
import com.zalnezo.webview.android.geckoview.webview.zalnezo_webview.ZalnezoWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.mozilla.gecko.EventDispatcher;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.OverscrollGeckoSession;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebExtensionController;

/**
 * Acts as both the Gecko-side delegate and the host-side API handler. The maps are plain HashMaps,
 * so work started on ForkJoinPool threads posts back to the main looper before it touches this
 * state or the controller.
 */
public final class WebExtensionManager implements WebExtensionController.PromptDelegate,
    WebExtension.ActionDelegate, WebExtension.SessionTabDelegate, WebExtension.TabDelegate,
    WebExtensionWorkspace.WebExtensionHostStateApi, WebExtensionWorkspace.WebExtensionPopupHostApi,
    WebExtensionWorkspace.WebExtensionManagementApi,
    WebExtensionWorkspace.WebExtensionContextMenuApi, WebExtensionWorkspace.WebExtensionActionApi {
  /**
   * Names the SharedPreferences file that maps each extension id to the popup path read from its
   * package manifest at install time. actionPopupUrl reads entries back and completeUninstall
   * deletes them.
   */
  private static final String POPUP_PREFERENCES = "zalnezo_gecko_extension_popups";
  private final Context applicationContext;
  private final ZalnezoWebViewFlutterPlugin plugin;
  private final WebExtensionWorkspace.WebExtensionWorkspaceApi workspaceApi;
  private final WebExtensionWorkspace.WebExtensionPopupApi popupApi;
  private final WebExtensionWorkspace.WebExtensionPermissionApi permissionApi;
  private final WebExtensionWorkspace.WebExtensionActionUpdatesApi actionUpdatesApi;
  /**
   * Maps a host tab id to the view id of its ZalnezoWebView in nativeWebViews. attachTab fills it
   * and removeWorkspaceTab removes entries.
   */
  private final Map<String, Integer> browserTabs = new HashMap<>();
  /**
   * Holds the default action per extension id, recorded when onBrowserAction arrives with no
   * session.
   */
  private final Map<String, WebExtension.Action> browserActions = new HashMap<>();
  /**
   * Holds per-session action overrides keyed by extension id. Keys are weakly held, so a session
   * dropped everywhere else can leave this map without explicit removal.
   */
  private final Map<GeckoSession, Map<String, WebExtension.Action>> tabActions =
      new WeakHashMap<>();
  /**
   * Lists the extensions whose delegates point at this manager. Tabs attached or created later get
   * per-session delegates for each of them.
   */
  private final Map<String, WebExtension> registeredExtensions = new HashMap<>();
  /**
   * Records the web view whose action click requested a popup, keyed by extension id. onOpenPopup
   * consumes it exactly once.
   */
  private final Map<String, ZalnezoWebView> popupSources = new HashMap<>();
  /**
   * Tracks tabs that extensions created through createTab, keyed by host tab id, together with
   * their session and preallocated window id.
   */
  private final Map<String, CreatedTab> createdTabs = new HashMap<>();
  /**
   * Once set by dispose, it makes any pending list retry fail instead of querying the controller
   * again.
   */
  private boolean disposed;
  /**
   * Keeps the last active tab and its session so syncWorkspaceSnapshot only calls setTabActive
   * when either one changes.
   */
  private String activeBrowserTabId;
  private GeckoSession activeGeckoSession;
  /**
   * Names the tab an extension is activating itself. While a snapshot names it active,
   * setTabActive(true) is not sent for it. clearActivationForTab resets it once the host answers.
   */
  private String pendingExtensionActivationTabId;
  /**
   * Keeps the last full snapshot. applyWorkspaceDelta rebuilds from it and updateTabMeta edits its
   * tab objects in place.
   */
  private WebExtensionWorkspace.WebExtensionWorkspaceSnapshot workspaceSnapshot;

  /**
   * Creates the outgoing API clients, registers this object for the five incoming APIs, and then
   * becomes the controller's prompt delegate. controller() throws IllegalStateException when
   * ZalnezoWebViewManager.geckoRuntime is still null.
   */
  public WebExtensionManager(@NonNull ZalnezoWebViewFlutterPlugin plugin) {
    applicationContext = plugin.applicationContext;
    this.plugin = plugin;
    workspaceApi = new WebExtensionWorkspace.WebExtensionWorkspaceApi(plugin.messenger);
    popupApi = new WebExtensionWorkspace.WebExtensionPopupApi(plugin.messenger);
    permissionApi = new WebExtensionWorkspace.WebExtensionPermissionApi(plugin.messenger);
    actionUpdatesApi = new WebExtensionWorkspace.WebExtensionActionUpdatesApi(plugin.messenger);
    WebExtensionWorkspace.WebExtensionHostStateApi.setUp(plugin.messenger, this);
    WebExtensionWorkspace.WebExtensionPopupHostApi.setUp(plugin.messenger, this);
    WebExtensionWorkspace.WebExtensionManagementApi.setUp(plugin.messenger, this);
    WebExtensionWorkspace.WebExtensionContextMenuApi.setUp(plugin.messenger, this);
    WebExtensionWorkspace.WebExtensionActionApi.setUp(plugin.messenger, this);
    controller().setPromptDelegate(this);
  }

  @Override
  public void getBadge(
      @NonNull WebExtensionWorkspace.WebExtensionBadgeRequest request,
      @NonNull WebExtensionWorkspace.Result<WebExtensionWorkspace.WebExtensionBadge> result) {
    // Wraps the synchronous lookup so that any Throwable it raises reaches the caller as a result
    // error.
    try {
      result.success(getBadge(request));
    } catch (Throwable error) {
      result.error(error);
    }
  }

  @Override
  public void getPresentation(
      @NonNull WebExtensionWorkspace.WebExtensionBadgeRequest request,
      @NonNull WebExtensionWorkspace.Result<WebExtensionWorkspace.WebExtensionActionPresentation>
          result) {
    try {
      result.success(getPresentation(request));
    } catch (Throwable error) {
      result.error(error);
    }
  }

  @Override
  public void listExtensions(
      @NonNull WebExtensionWorkspace.Result<List<WebExtensionWorkspace.WebExtensionInfo>> result) {
    // Lists with retry, then builds infos. Building infos also registers every non-built-in
    // extension as a side effect.
    listExtensions().then(this::extensionInfos).accept(result::success, result::error);
  }

  @NonNull
  public WebExtensionWorkspace.WebExtensionBadge getBadge(
      @NonNull WebExtensionWorkspace.WebExtensionBadgeRequest request) {
    // The badge is taken from the full presentation, so both calls resolve tab overrides the same
    // way.
    return getPresentation(request).getBadge();
  }

  @NonNull
  public WebExtensionWorkspace.WebExtensionActionPresentation getPresentation(
      @NonNull WebExtensionWorkspace.WebExtensionBadgeRequest request) {
    // Starts from the extension's default action. If the tab's session has an override, the
    // override is used with unset fields filled from the default, or used alone when there is no
    // default.
    WebExtension.Action defaultAction = browserActions.get(request.getExtensionId());
    GeckoSession session = browserSession(request.getBrowserTabId());
    Map<String, WebExtension.Action> tabSpecificActions =
        session == null ? null : tabActions.get(session);
    WebExtension.Action action = defaultAction;
    // Uses containsKey, so an override recorded for this extension is applied even when the tab
    // has overrides for other extensions too.
    if (tabSpecificActions != null && tabSpecificActions.containsKey(request.getExtensionId())) {
      action = tabSpecificActions.get(request.getExtensionId());
      action = defaultAction == null ? action : action.withDefault(defaultAction);
    }
    // With no action at all, the title and colours are null and the badge text is empty. Colours
    // are converted as unsigned: the int 0xFF0000FF (-16776961) becomes the long 4278190335
    // instead of a negative number.
    return new WebExtensionWorkspace.WebExtensionActionPresentation.Builder()
        .setTitle(action == null ? null : action.title)
        .setBadge(
            new WebExtensionWorkspace.WebExtensionBadge.Builder()
                .setText(action == null || action.badgeText == null ? "" : action.badgeText)
                .setBackgroundColor(
                    action == null || action.badgeBackgroundColor == null
                        ? null
                        : Integer.toUnsignedLong(action.badgeBackgroundColor))
                .setTextColor(
                    action == null || action.badgeTextColor == null
                        ? null
                        : Integer.toUnsignedLong(action.badgeTextColor))
                .build())
        .build();
  }

  @NonNull
  private GeckoResult<List<WebExtension>> listExtensions() {
    // Sets a 5 second retry deadline on elapsedRealtime, which is monotonic and not moved by
    // wall-clock changes.
    return listExtensions(SystemClock.elapsedRealtime() + 5_000L);
  }

  @NonNull
  private GeckoResult<List<WebExtension>> listExtensions(long deadline) {
    // Passes a successful list through unchanged and routes failures to retryListExtensions, which
    // either schedules another attempt or rethrows.
    return controller()
        .list()
        .then(GeckoResult::fromValue, error -> retryListExtensions(deadline, error));
  }

  @NonNull
  GeckoResult<List<WebExtensionWorkspace.WebExtensionInfo>> extensionInfos(
      @NonNull List<WebExtension> extensions) {
    // Built-in extensions are neither registered nor reported.
    List<GeckoResult<WebExtensionWorkspace.WebExtensionInfo>> results = new ArrayList<>();
    for (WebExtension extension : extensions) {
      if (!extension.isBuiltIn) {
        registerExtension(extension);
        results.add(extensionInfo(extension));
      }
    }
    // allOf keeps the order of the futures, so infos come back in controller list order.
    return GeckoResult.allOf(results);
  }

  @NonNull
  private GeckoResult<WebExtensionWorkspace.WebExtensionInfo> extensionInfo(
      @NonNull WebExtension extension) {
    String actionPopupUrl = actionPopupUrl(extension);
    WebExtensionWorkspace.WebExtensionInfo.Builder builder =
        new WebExtensionWorkspace.WebExtensionInfo.Builder()
            .setId(extension.id)
            .setName(extension.metaData.name)
            .setVersion(extension.metaData.version)
            .setDescription(extension.metaData.description)
            .setActionPopupUrl(actionPopupUrl)
            .setHasAction(
                browserActions.containsKey(extension.id) || !actionPopupUrl.isEmpty())
            .setEnabled(extension.metaData.enabled)
            .setAllowedInPrivateBrowsing(extension.metaData.allowedInPrivateBrowsing)
            .setRequiredPermissions(Arrays.asList(extension.metaData.requiredPermissions))
            .setOptionalPermissions(Arrays.asList(extension.metaData.optionalPermissions));
    // An extension without an icon gets an empty byte array instead of a null icon.
    if (extension.metaData.icon == null) {
      return GeckoResult.fromValue(builder.setIcon(new byte[0]).build());
    }
    // Requests a 128-pixel bitmap. If fetching it fails, the info is still produced without an
    // icon, so one bad icon does not fail the whole listing.
    return extension
        .metaData
        .icon
        .getBitmap(128)
        .then(
            bitmap -> encodeIconAsync(builder, bitmap),
            error -> fallbackInfoWithoutIcon(builder, error));
  }

  @NonNull
  static GeckoResult<WebExtensionWorkspace.WebExtensionInfo> encodeIconAsync(
      @NonNull WebExtensionWorkspace.WebExtensionInfo.Builder builder, @Nullable Bitmap bitmap) {
    GeckoResult<WebExtensionWorkspace.WebExtensionInfo> result = new GeckoResult<>();
    // PNG compression runs on the common pool, and encodeIcon completes the returned result.
    ForkJoinPool.commonPool().execute(() -> encodeIcon(builder, bitmap, result));
    return result;
  }

  // Compresses the icon off the main thread and completes the result back on the main thread.
  public static void encodeIcon(
      @NonNull WebExtensionWorkspace.WebExtensionInfo.Builder builder,
      @Nullable Bitmap bitmap,
      @NonNull GeckoResult<WebExtensionWorkspace.WebExtensionInfo> result) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // A null bitmap or a failed compress gives an empty array, just as a missing icon does.
      builder.setIcon(
          bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
              ? stream.toByteArray()
              : new byte[0]);
      new Handler(Looper.getMainLooper()).post(() -> result.complete(builder.build()));
    } catch (RuntimeException error) {
      new Handler(Looper.getMainLooper()).post(() -> result.completeExceptionally(error));
    }
  }

  @NonNull
  static GeckoResult<WebExtensionWorkspace.WebExtensionInfo> fallbackInfoWithoutIcon(
      @NonNull WebExtensionWorkspace.WebExtensionInfo.Builder builder, @NonNull Throwable error) {
    // The error is dropped on purpose: icon failures never fail the info.
    return GeckoResult.fromValue(builder.setIcon(new byte[0]).build());
  }

  @NonNull
  private GeckoResult<WebExtension> findExtension(@Nullable String extensionId) {
    // A null or empty id fails before any listing request is made.
    if (extensionId == null || extensionId.isEmpty()) {
      return GeckoResult.fromException(new IllegalArgumentException("The extension id is empty"));
    }
    // The mapper throws when nothing matches, which turns the result into a failure carrying that
    // IllegalArgumentException.
    return listExtensions()
        .map(extensions -> findInstalledExtension(extensionId, extensions));
  }

  @NonNull
  static WebExtension findInstalledExtension(
      @NonNull String extensionId, @NonNull List<WebExtension> extensions) {
    for (WebExtension extension : extensions) {
      // Only non-built-in extensions match, so a built-in extension with the requested id is
      // reported as not installed.
      if (extensionId.equals(extension.id) && !extension.isBuiltIn) {
        return extension;
      }
    }
    throw new IllegalArgumentException("No extension is installed with id " + extensionId);
  }

  @Override
  public void installFromFile(
      @NonNull String path,
      @NonNull WebExtensionWorkspace.NullableResult<WebExtensionWorkspace.WebExtensionInfo> result) {
    // Rejects an empty path immediately with invalid_path, without touching the file system.
    if (path.isEmpty()) {
      result.error(
          new WebExtensionWorkspace.FlutterError("invalid_path", "The XPI path is empty", null));
      return;
    }
    // Reading the package archive is file I/O, so it runs on the common pool.
    ForkJoinPool.commonPool().execute(() -> installFromFileAsync(path, result));
  }

  public void installFromFileAsync(
      @NonNull String path,
      @NonNull WebExtensionWorkspace.NullableResult<WebExtensionWorkspace.WebExtensionInfo> result) {
    // Runs on the worker thread. The controller install and the map updates are posted back to the
    // main looper.
    String actionPopupPath = popupPathFromPackage(path);
    new Handler(Looper.getMainLooper()).post(() -> installFromFilePath(path, actionPopupPath, result));
  }

  private void installFromFilePath(
      @NonNull String path,
      @NonNull String actionPopupPath,
      @NonNull WebExtensionWorkspace.NullableResult<WebExtensionWorkspace.WebExtensionInfo> result) {
    // Installs from a file: URI built from the path, then registers the extension and reports its
    // info or the controller's error.
    controller()
        .install(new File(path).toURI().toString(), "install-from-file")
        .then(extension -> installFromFileAndRegister(actionPopupPath, extension))
        .accept(result::success, result::error);
  }

  // Reads the action popup path from the package manifest; unsafe or missing paths yield "".
  @NonNull
  private String popupPathFromPackage(@NonNull String path) {
    // Any failure here, such as a missing file, an unreadable archive or invalid JSON, ends in the
    // catch below and yields an empty path.
    try (ZipFile archive = new ZipFile(path)) {
      ZipEntry manifestEntry = archive.getEntry("manifest.json");
      if (manifestEntry == null) {
        return "";
      }
      try (InputStream input = archive.getInputStream(manifestEntry)) {
        byte[] bytes = Util.readAllBytes(input);
        // A null read result counts as having no popup.
        if (bytes == null) {
          return "";
        }
        JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // Checks the manifest keys in order: action, then browser_action, then page_action. The
        // first object found supplies default_popup.
        JSONObject action = manifest.optJSONObject("action");
        if (action == null) {
          action = manifest.optJSONObject("browser_action");
        }
        if (action == null) {
          action = manifest.optJSONObject("page_action");
        }
        String popupPath = action == null ? "" : action.optString("default_popup", "");
        // Absolute paths and backslashes are refused. In the loop below, "popup/index.html" is
        // kept, while "../x.html", "./p.html" and "a//b.html" each give "".
        if (popupPath.isEmpty() || popupPath.startsWith("/") || popupPath.contains("\\")) {
          return "";
        }
        for (String component : popupPath.split("/")) {
          if (component.isEmpty() || component.equals(".") || component.equals("..")) {
            return "";
          }
        }
        return popupPath;
      }
    } catch (Exception ignored) {
      return "";
    }
  }

  @NonNull
  private GeckoResult<WebExtensionWorkspace.WebExtensionInfo> installFromFileAndRegister(
      @NonNull String actionPopupPath, @NonNull WebExtension extension) {
    // Stores the path only when there is one, before registration, so the info built next already
    // reports the popup URL.
    if (!actionPopupPath.isEmpty()) {
      popupPreferences().edit().putString(extension.id, actionPopupPath).apply();
    }
    registerExtension(extension);
    return extensionInfo(extension);
  }

  @Override
  public void setEnabled(
      @NonNull String extensionId,
      @NonNull Boolean enabled,
      @NonNull WebExtensionWorkspace.VoidResult result) {
    // Looks the extension up by id first. A lookup failure, such as an unknown id or a list error,
    // is reported directly.
    findExtension(extensionId)
        .accept(
            extension -> applyEnabledState(enabled, result, extension),
            error -> result.error(error));
  }

  @Override
  public void setAllowedInPrivateBrowsing(
      @NonNull String extensionId,
      @NonNull Boolean allowed,
      @NonNull WebExtensionWorkspace.VoidResult result) {
    findExtension(extensionId)
        .accept(
            extension -> applyAllowedInPrivateBrowsing(allowed, result, extension),
            error -> result.error(error));
  }

  @Override
  public void uninstall(
      @NonNull String extensionId, @NonNull WebExtensionWorkspace.VoidResult result) {
    findExtension(extensionId)
        .accept(
            extension -> completeUninstall(result, extension), error -> result.error(error));
  }

  @Override
  public void stageUpdateFromFile(
      @NonNull String extensionId,
      @NonNull String path,
      @NonNull WebExtensionWorkspace.NullableResult<WebExtensionWorkspace.WebExtensionPendingUpdate>
          result) {
    // Always fails with unsupported_operation, without looking at the id or path.
    result.error(
        new WebExtensionWorkspace.FlutterError(
            "unsupported_operation",
            "GeckoView manages extension updates through its extension controller",
            null));
  }

  @Override
  public void applyPendingUpdate(
      @NonNull String extensionId,
      @NonNull WebExtensionWorkspace.Result<WebExtensionWorkspace.WebExtensionInfo> result) {
    result.error(
        new WebExtensionWorkspace.FlutterError(
            "unsupported_operation",
            "GeckoView manages extension updates through its extension controller",
            null));
  }

  @Override
  @NonNull
  public List<WebExtensionWorkspace.WebExtensionContextMenuItem> listContextMenuItems(
      @NonNull List<String> nativeTargets) {
    // The context menu methods all throw synchronously, without touching any state.
    throw new UnsupportedOperationException(
        "GeckoView extension context menus are not connected");
  }

  @Override
  @NonNull
  public Boolean presentActionContextMenu(
      @NonNull WebExtensionWorkspace.WebExtensionActionPopupRequest request) {
    throw new UnsupportedOperationException(
        "GeckoView extension context menus are not connected");
  }

  @Override
  @NonNull
  public Boolean presentTabContextMenu(@NonNull String browserTabId) {
    throw new UnsupportedOperationException(
        "GeckoView extension context menus are not connected");
  }

  @Override
  @NonNull
  public Boolean requiresWebViewReplacement(
      @Nullable String currentCookieStoreId, @Nullable String targetCookieStoreId) {
    // Always answers false: switching between cookie stores never requires a new web view here.
    return false;
  }

  @Override
  public void clickContextMenuItem(
      @NonNull String extensionId,
      @NonNull String itemId,
      @NonNull WebExtensionWorkspace.WebExtensionContextMenuClickData clickData) {
    throw new UnsupportedOperationException(
        "GeckoView extension context menus are not connected");
  }

  @Override
  public void getStatus(
      @NonNull WebExtensionWorkspace.Result<WebExtensionWorkspace.WebExtensionRuntimeStatus>
          result) {
    // Reports a fixed capability set. The engine version field carries GeckoView's default user
    // agent string.
    result.success(
        new WebExtensionWorkspace.WebExtensionRuntimeStatus.Builder()
            .setAvailable(true)
            .setEngine("geckoview")
            .setEngineVersion(GeckoSession.getDefaultUserAgent())
            .setCapabilities(
                Arrays.asList(
                    WebExtensionWorkspace.WebExtensionCapability.INSTALL_LOCAL_PACKAGE,
                    WebExtensionWorkspace.WebExtensionCapability.UNINSTALL,
                    WebExtensionWorkspace.WebExtensionCapability.ENABLE_DISABLE,
                    WebExtensionWorkspace.WebExtensionCapability.PERMISSIONS,
                    WebExtensionWorkspace.WebExtensionCapability.PRIVATE_BROWSING,
                    WebExtensionWorkspace.WebExtensionCapability.ACTION,
                    WebExtensionWorkspace.WebExtensionCapability.TABS))
            .setPackageExtensions(Arrays.asList("xpi"))
            .setBookmarksBackend(WebExtensionWorkspace.WebExtensionDataBackend.UNAVAILABLE)
            .setHistoryBackend(WebExtensionWorkspace.WebExtensionDataBackend.UNAVAILABLE)
            .build());
  }

  @NonNull
  private SharedPreferences popupPreferences() {
    return applicationContext.getSharedPreferences(POPUP_PREFERENCES, Context.MODE_PRIVATE);
  }

  @NonNull
  private String actionPopupUrl(@NonNull WebExtension extension) {
    String path = popupPreferences().getString(extension.id, "");
    String baseUrl = extension.metaData.baseUrl;
    if (baseUrl == null || baseUrl.isEmpty() || path.isEmpty()) {
      return "";
    }
    return baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
  }

  private void registerExtension(@NonNull WebExtension extension) {
    // Re-registering the same id replaces the stored object, and the delegates are set on the new
    // one.
    registeredExtensions.put(extension.id, extension);
    extension.setActionDelegate(this);
    extension.setTabDelegate(this);
    // Also sets per-session delegates on every attached tab, so tab and action events from
    // sessions that already exist reach this manager.
    for (int viewId : browserTabs.values()) {
      ZalnezoWebView webView = plugin.zalnezoWebViewManager.nativeWebViews.get(viewId);
      if (webView != null && webView.getBrowserSession() != null) {
        webView.getBrowserSession().getWebExtensionController().setTabDelegate(extension, this);
        webView.getBrowserSession().getWebExtensionController().setActionDelegate(extension, this);
      }
    }
  }

  @Override
  public void applyWorkspaceDelta(@NonNull WebExtensionWorkspace.WebExtensionWorkspaceDelta delta) {
    // A delta needs a prior full snapshot to apply to.
    if (workspaceSnapshot == null) {
      throw new IllegalStateException("Workspace bootstrap is unavailable");
    }
    Map<String, WebExtensionWorkspace.WebExtensionWindowSnapshot> windows = new HashMap<>();
    for (WebExtensionWorkspace.WebExtensionWindowSnapshot window : workspaceSnapshot.getWindows()) {
      windows.put(window.getId(), window);
    }
    // Removals are applied before upserts, so a window id in both lists ends up present with its
    // new value.
    for (String windowId : delta.getRemovedWindowIds()) {
      windows.remove(windowId);
    }
    for (WebExtensionWorkspace.WebExtensionWindowSnapshot window : delta.getUpsertedWindows()) {
      windows.put(window.getId(), window);
    }
    List<WebExtensionWorkspace.WebExtensionWindowSnapshot> orderedWindows = new ArrayList<>();
    // windowOrder decides the final windows: windows left out of it are dropped. An ordered id
    // with no window throws, and the stored snapshot is left unchanged.
    for (String windowId : delta.getWindowOrder()) {
      WebExtensionWorkspace.WebExtensionWindowSnapshot window = windows.get(windowId);
      if (window == null) {
        throw new IllegalArgumentException("Workspace window is unavailable");
      }
      orderedWindows.add(window);
    }
    // Hands the rebuilt snapshot to the full sync, so tab removal and activation follow a single
    // path.
    syncWorkspaceSnapshot(
        new WebExtensionWorkspace.WebExtensionWorkspaceSnapshot.Builder()
            .setWindows(orderedWindows)
            .setFocusedWindowId(delta.getFocusedWindowId())
            .build());
  }

  @Override
  public void syncWorkspaceSnapshot(
      @NonNull WebExtensionWorkspace.WebExtensionWorkspaceSnapshot snapshot) {
    Set<String> tabIds = new HashSet<>();
    for (WebExtensionWorkspace.WebExtensionWindowSnapshot window : snapshot.getWindows()) {
      for (WebExtensionWorkspace.WebExtensionTabSnapshot tab : window.getTabs()) {
        tabIds.add(tab.getId());
      }
    }
    // Copies the managed ids first, because removeWorkspaceTab removes entries from both maps
    // during the loop.
    Set<String> managedTabIds = new HashSet<>(browserTabs.keySet());
    managedTabIds.addAll(createdTabs.keySet());
    for (String tabId : managedTabIds) {
      // Managed tabs that are missing from the new snapshot are detached, and any session created
      // for them is closed.
      if (!tabIds.contains(tabId)) {
        removeWorkspaceTab(tabId);
      }
    }
    // Stored before activation, so updateTabMeta and later deltas see this snapshot.
    workspaceSnapshot = snapshot;
    String activeTabId = null;
    // The active tab is that of the focused window. It stays null if no window has the focused id.
    for (WebExtensionWorkspace.WebExtensionWindowSnapshot window : snapshot.getWindows()) {
      if (window.getId().equals(snapshot.getFocusedWindowId())) {
        activeTabId = window.getActiveTabId();
      }
    }
    if (activeTabId == null) {
      // With no active tab, the remembered state is cleared and the sessions are marked inactive.
      activeBrowserTabId = null;
      activeGeckoSession = null;
      syncActiveTabSessions("", true);
      return;
    }
    GeckoSession activeSession = browserSession(activeTabId);
    // A tab the extension is activating itself is not pushed active again. The other tabs are
    // still deactivated.
    boolean activate = !activeTabId.equals(pendingExtensionActivationTabId);
    // Re-syncs only when the active id or its session changed, for example when a tab attached
    // after the snapshot now has a session.
    if (!activeTabId.equals(activeBrowserTabId) || activeSession != activeGeckoSession) {
      activeBrowserTabId = activeTabId;
      activeGeckoSession = activeSession;
      syncActiveTabSessions(activeTabId, activate);
    }
  }

  @Override
  public void updateTabMeta(@NonNull WebExtensionWorkspace.WebExtensionTabMetaUpdate update) {
    Integer viewId = browserTabs.get(update.getBrowserTabId());
    // The handle must name the view this tab was attached with. A stale or different view id
    // throws.
    if (viewId == null || viewId.longValue() != update.getHandle().getViewId()) {
      throw new IllegalStateException("The extension tab is not attached");
    }
    WebExtensionWorkspace.WebExtensionWorkspaceSnapshot snapshot = workspaceSnapshot;
    // Before any snapshot arrives, metadata updates are silently dropped.
    if (snapshot == null) {
      return;
    }
    for (WebExtensionWorkspace.WebExtensionWindowSnapshot window : snapshot.getWindows()) {
      for (WebExtensionWorkspace.WebExtensionTabSnapshot tab : window.getTabs()) {
        if (tab.getId().equals(update.getBrowserTabId())) {
          // Null fields leave the stored values as they are. The snapshot's tab objects are
          // changed in place.
          if (update.getUrl() != null) {
            tab.setUrl(update.getUrl());
          }
          if (update.getTitle() != null) {
            tab.setTitle(update.getTitle());
          }
          if (update.getLoading() != null) {
            tab.setLoading(update.getLoading());
          }
        }
      }
    }
  }

  private void requestActionPopupNow(
      @NonNull WebExtensionWorkspace.WebExtensionActionPopupRequest request) {
    String browserTabId = request.getSourceTabId();
    String extensionId = request.getExtensionId();
    Integer viewId = browserTabs.get(browserTabId);
    ZalnezoWebView webView = viewId == null ? null : plugin.zalnezoWebViewManager.nativeWebViews.get(viewId);
    GeckoSession session = webView == null ? null : webView.getBrowserSession();
    WebExtension.Action defaultAction = browserActions.get(extensionId);
    // The source tab must be attached with a live session, and the extension must have a default
    // action. Otherwise a popup_unavailable error is thrown, which requestActionPopup passes to
    // the caller.
    if (webView == null || session == null || defaultAction == null) {
      throw new WebExtensionWorkspace.FlutterError(
          "popup_unavailable", "The extension action or source tab is unavailable", null);
    }
    // Makes the source tab the active Gecko tab first, so the click below applies to it.
    if (activeGeckoSession != session) {
      activeBrowserTabId = browserTabId;
      syncActiveTabSessions(browserTabId, true);
      activeGeckoSession = session;
    }
    Map<String, WebExtension.Action> tabSpecificActions = tabActions.get(session);
    // Applies this tab's override on top of the default action.
    WebExtension.Action action =
        tabSpecificActions != null && tabSpecificActions.containsKey(extensionId)
            ? tabSpecificActions.get(extensionId).withDefault(defaultAction)
            : defaultAction;
    // Only an explicit false blocks the click. A null enabled flag counts as enabled.
    if (Boolean.FALSE.equals(action.enabled)) {
      throw new WebExtensionWorkspace.FlutterError(
          "action_disabled", "The extension action is disabled for this tab", null);
    }
    // Recorded before click() so that onOpenPopup, if Gecko calls it, finds this view as the popup
    // source.
    popupSources.put(extensionId, webView);
    action.click();
  }

  /**
   * Sets every attached tab's session active or inactive. When allowActivation is false, the
   * matching tab is skipped and all others are still deactivated.
   */
  private void syncActiveTabSessions(@Nullable String activeBrowserTabId, boolean allowActivation) {
    for (Map.Entry<String, Integer> entry : browserTabs.entrySet()) {
      ZalnezoWebView webView = plugin.zalnezoWebViewManager.nativeWebViews.get(entry.getValue());
      if (webView == null || webView.getBrowserSession() == null) {
        continue;
      }
      boolean active = entry.getKey().equals(activeBrowserTabId);
      if (!active || allowActivation) {
        controller().setTabActive(webView.getBrowserSession(), active);
      }
    }
    for (Map.Entry<String, CreatedTab> entry : createdTabs.entrySet()) {
      // Created tabs that are also attached were handled by the first loop, and sessions that are
      // no longer open are skipped.
      if (browserTabs.containsKey(entry.getKey()) || !entry.getValue().session.isOpen()) {
        continue;
      }
      boolean active = entry.getKey().equals(activeBrowserTabId);
      if (!active || allowActivation) {
        controller().setTabActive(entry.getValue().session, active);
      }
    }
  }

  @Override
  public void attachTab(@NonNull WebExtensionWorkspace.WebExtensionTabAttachment attachment) {
    // The handle's long view id is narrowed to the int key used by nativeWebViews.
    int viewId = attachment.getHandle().getViewId().intValue();
    ZalnezoWebView webView = plugin.zalnezoWebViewManager.nativeWebViews.get(viewId);
    GeckoSession session = webView == null ? null : webView.getBrowserSession();
    if (session == null) {
      throw new IllegalStateException("The extension tab is not attached");
    }
    // The tab is recorded only after the session check, so a failed attach leaves no entry behind.
    browserTabs.put(attachment.getBrowserTabId(), viewId);
    for (WebExtension extension : registeredExtensions.values()) {
      session.getWebExtensionController().setTabDelegate(extension, this);
      session.getWebExtensionController().setActionDelegate(extension, this);
    }
    // When the snapshot already named this tab active before it attached, the new session is
    // activated now. Created tabs are skipped because createTab activates them through the host
    // update request.
    if (attachment.getBrowserTabId().equals(activeBrowserTabId)) {
      activeGeckoSession = session;
      syncActiveTabSessions(activeBrowserTabId, !createdTabs.containsKey(activeBrowserTabId));
    }
  }

  @Override
  public void attachPopup(
      @NonNull WebExtensionWorkspace.WebExtensionPopupAttachment attachment,
      @NonNull WebExtensionWorkspace.VoidResult result) {
    // Popup attach and detach are acknowledged without changing any state.
    result.success();
  }

  @Override
  public void detachPopup(
      @NonNull WebExtensionWorkspace.EngineViewHandle handle,
      @NonNull WebExtensionWorkspace.VoidResult result) {
    result.success();
  }

  @Override
  public void requestActionPopup(
      @NonNull WebExtensionWorkspace.WebExtensionActionPopupRequest request,
      @NonNull WebExtensionWorkspace.VoidResult result) {
    try {
      // Exceptions thrown by the request, including the FlutterError cases, are reported through
      // result.
      requestActionPopupNow(request);
      result.success();
    } catch (Exception error) {
      result.error(error);
    }
  }

  private void removeWorkspaceTab(@NonNull String browserTabId) {
    // Removes both kinds of entry. Only tabs created by an extension need further cleanup.
    Integer viewId = browserTabs.remove(browserTabId);
    CreatedTab createdTab = createdTabs.remove(browserTabId);
    if (createdTab != null) {
      plugin.zalnezoWebViewManager.windowWebViewSessions.remove(createdTab.windowId);
      ZalnezoWebView webView =
          viewId == null ? null : plugin.zalnezoWebViewManager.nativeWebViews.get(viewId);
      // Closes the created session unless the attached web view now owns that same session,
      // because closing it would end the live view's session.
      if ((webView == null || webView.getBrowserSession() != createdTab.session)
          && createdTab.session.isOpen()) {
        createdTab.session.close();
      }
    }
  }

  @Nullable
  private GeckoSession browserSession(@NonNull String browserTabId) {
    // Attached tabs are looked up first, through their web view's current session. Otherwise the
    // session stored for a created tab is used.
    Integer viewId = browserTabs.get(browserTabId);
    if (viewId != null) {
      ZalnezoWebView webView = plugin.zalnezoWebViewManager.nativeWebViews.get(viewId);
      return webView == null ? null : webView.getBrowserSession();
    }
    CreatedTab createdTab = createdTabs.get(browserTabId);
    return createdTab == null ? null : createdTab.session;
  }

  @Nullable
  private String browserTabId(@NonNull GeckoSession session) {
    // A linear reverse lookup, checking created tabs before attached ones. It returns null for a
    // session that belongs to no known tab.
    for (Map.Entry<String, CreatedTab> entry : createdTabs.entrySet()) {
      if (entry.getValue().session == session) {
        return entry.getKey();
      }
    }
    for (Map.Entry<String, Integer> entry : browserTabs.entrySet()) {
      ZalnezoWebView webView = plugin.zalnezoWebViewManager.nativeWebViews.get(entry.getValue());
      if (webView != null && webView.getBrowserSession() == session) {
        return entry.getKey();
      }
    }
    return null;
  }

  @Override
  public void onBrowserAction(
      @NonNull WebExtension extension,
      @Nullable GeckoSession session,
      @NonNull WebExtension.Action action) {
    // A null session means the extension's default action. Otherwise the action is stored as that
    // session's override.
    if (session == null) {
      browserActions.put(extension.id, action);
    } else {
      tabActions.computeIfAbsent(session, key -> new HashMap<>()).put(extension.id, action);
    }
    // Tells the host which extension, and for a tab override which tab, changed. The tab id is
    // null for defaults or unknown sessions. Failures are only logged.
    actionUpdatesApi.changed(
        new WebExtensionWorkspace.WebExtensionBadgeChange.Builder()
            .setExtensionId(extension.id)
            .setBrowserTabId(session == null ? null : browserTabId(session))
            .build(),
        new WebExtensionWorkspace.VoidResult() {
          @Override
          public void success() {}

          @Override
          public void error(@NonNull Throwable error) {
            Log.w("WebExtensionManager", "Badge observer is unavailable", error);
          }
        });
  }

  @Override
  public GeckoResult<GeckoSession> onOpenPopup(
      @NonNull WebExtension extension, @NonNull WebExtension.Action action) {
    // Consumes the recorded source. Without one, the active attached tab is the source.
    ZalnezoWebView sourceWebView = popupSources.remove(extension.id);
    if (sourceWebView == null && activeBrowserTabId != null) {
      Integer viewId = browserTabs.get(activeBrowserTabId);
      sourceWebView = viewId == null ? null : plugin.zalnezoWebViewManager.nativeWebViews.get(viewId);
    }
    if (sourceWebView == null || sourceWebView.getBrowserSession() == null) {
      // Returns null instead of a result when there is no usable source view or when its session
      // belongs to no known tab.
      return null;
    }
    String sourceTabId = browserTabId(sourceWebView.getBrowserSession());
    if (sourceTabId == null) {
      return null;
    }
    ZalnezoWebViewManager manager = plugin.zalnezoWebViewManager;
    // The popup session inherits private mode from its source tab.
    GeckoSession session =
        new OverscrollGeckoSession(
            new GeckoSessionSettings.Builder()
                .usePrivateMode(sourceWebView.getBrowserSession().getSettings().getUsePrivateMode())
                .build());
    session.open(ZalnezoWebViewManager.geckoRuntime);
    // Takes the next id from the same counter createTab uses, and registers the session as a
    // pending window, so a host view with that id can pick it up.
    int viewId = ++manager.windowAutoincrementId;
    GeckoResult<GeckoSession> sessionResult = new GeckoResult<>();
    manager.windowWebViewSessions.put(
        viewId, new ZalnezoWebViewManager.PendingWindowSession(sessionResult, session));
    // Asks the host to present the popup with the preallocated handle. Success leaves
    // sessionResult to be completed elsewhere.
    popupApi.presentActionPopup(
        new WebExtensionWorkspace.WebExtensionActionPopupRequest.Builder()
            .setExtensionId(extension.id)
            .setSourceTabId(sourceTabId)
            .setPreallocatedHandle(
                new WebExtensionWorkspace.EngineViewHandle.Builder()
                    .setViewId((long) viewId)
                    .setDocumentEpoch(0L)
                    .build())
            .build(),
        new WebExtensionWorkspace.VoidResult() {
          @Override
          public void success() {}

          @Override
          public void error(@NonNull Throwable error) {
            // Cleans up only if the pending entry is still there, closing the session and failing
            // the result.
            if (manager.windowWebViewSessions.remove(viewId) != null) {
              if (session.isOpen()) session.close();
              sessionResult.completeExceptionally(error);
            }
          }
        });
    return sessionResult;
  }

  @Override
  public void onOpenOptionsPage(@NonNull WebExtension extension) {
    String optionsUrl = extension.metaData.optionsPageUrl;
    // Extensions without an options page are ignored.
    if (optionsUrl == null) {
      return;
    }
    // Opens the options page as an active, unpinned tab at the end (index -1). Then it opens the
    // session and loads the URL. Failures are only logged.
    createTab(extension, optionsUrl, true, -1, false, false)
        .accept(session -> openOptionsSession(optionsUrl, session), WebExtensionManager::logOptionsPageError);
  }

  @Override
  public GeckoResult<GeckoSession> onTogglePopup(
      @NonNull WebExtension extension, @NonNull WebExtension.Action action) {
    // A toggle is handled exactly like an open.
    return onOpenPopup(extension, action);
  }

  @Override
  public GeckoResult<GeckoSession> onNewTab(
      @NonNull WebExtension extension, @NonNull WebExtension.CreateTabDetails details) {
    // Tabs in a cookie store and discarded tabs are refused before the host is asked.
    if (details.cookieStoreId != null || Boolean.TRUE.equals(details.discarded)) {
      return GeckoResult.fromException(
          new UnsupportedOperationException("Container and discarded tab creation is not supported"));
    }
    // The tab is active unless active is explicitly false, and a missing index becomes -1.
    return createTab(
        extension,
        details.url,
        !Boolean.FALSE.equals(details.active),
        details.index == null ? -1 : details.index,
        Boolean.TRUE.equals(details.pinned),
        Boolean.TRUE.equals(details.openInReaderMode));
  }

  @Override
  public GeckoResult<AllowOrDeny> onCloseTab(
      @NonNull WebExtension extension, @NonNull GeckoSession session) {
    String browserTabId = browserTabId(session);
    // Sessions outside the workspace are denied. For known tabs, the host decides: ALLOW only if
    // it removes the tab.
    if (browserTabId == null) {
      return GeckoResult.fromValue(AllowOrDeny.DENY);
    }
    return removeBrowserTabs(Arrays.asList(browserTabId));
  }

  @Override
  public GeckoResult<AllowOrDeny> onUpdateTab(
      @NonNull WebExtension extension,
      @NonNull GeckoSession session,
      @NonNull WebExtension.UpdateTabDetails details) {
    String browserTabId = browserTabId(session);
    if (browserTabId == null) {
      return GeckoResult.fromValue(AllowOrDeny.DENY);
    }
    WebExtensionWorkspace.WebExtensionUpdateTabRequest request =
        new WebExtensionWorkspace.WebExtensionUpdateTabRequest.Builder()
            .setBrowserTabId(browserTabId)
            .setActive(details.active)
            .setAutoDiscardable(details.autoDiscardable)
            .setHighlighted(details.highlighted)
            .setPinned(details.pinned)
            .build();
    // Marks the tab only when activation was requested, so a snapshot arriving meanwhile does not
    // call setTabActive(true) on it. updateTabRequest clears the mark.
    pendingExtensionActivationTabId = Boolean.TRUE.equals(details.active) ? browserTabId : null;
    // A mute change is applied only after the host allows the update.
    return updateTabRequest(request, pendingExtensionActivationTabId)
        .map(allowed -> allowTabChange(details, session, allowed));
  }

  @NonNull
  private GeckoResult<AllowOrDeny> removeBrowserTabs(@NonNull List<String> browserTabIds) {
    // A host failure becomes DENY instead of an exceptional result.
    GeckoResult<AllowOrDeny> allowed = new GeckoResult<>();
    workspaceApi.removeTabs(
        new WebExtensionWorkspace.WebExtensionRemoveTabsRequest.Builder()
            .setBrowserTabIds(browserTabIds)
            .build(),
        new WebExtensionWorkspace.VoidResult() {
          @Override
          public void success() {
            allowed.complete(AllowOrDeny.ALLOW);
          }

          @Override
          public void error(@NonNull Throwable error) {
            allowed.complete(AllowOrDeny.DENY);
          }
        });
    return allowed;
  }

  private void completeUninstall(
      @NonNull WebExtensionWorkspace.VoidResult result, @NonNull WebExtension extension) {
    // Local state is cleared only after Gecko reports a successful uninstall. Otherwise the error
    // is passed on.
    controller()
        .uninstall(extension)
        .accept(
            ignored -> {
              // The extension's registration, actions and popup path go with it.
              registeredExtensions.remove(extension.id);
              browserActions.remove(extension.id);
              // Drops this extension's overrides from every session's map.
              tabActions.values().forEach(actions -> actions.remove(extension.id));
              popupPreferences().edit().remove(extension.id).apply();
              succeedUninstall(result, ignored);
            },
            error -> result.error(error));
  }

  static void succeedUninstall(
      @NonNull WebExtensionWorkspace.VoidResult result, @Nullable Void ignored) {
    result.success();
  }

  /**
   * Calls enable or disable according to the flag and ignores the returned extension value.
   */
  void applyEnabledState(
      @NonNull Boolean enabled,
      @NonNull WebExtensionWorkspace.VoidResult result,
      @NonNull WebExtension extension) {
    (enabled ? controller().enable(extension, 1) : controller().disable(extension, 1))
        .accept(still -> succeedEnabledChange(result, extension), error -> result.error(error));
  }

  static void succeedEnabledChange(
      @NonNull WebExtensionWorkspace.VoidResult result,
      @NonNull WebExtension extension) {
    result.success();
  }

  void applyAllowedInPrivateBrowsing(
      @NonNull Boolean allowed,
      @NonNull WebExtensionWorkspace.VoidResult result,
      @NonNull WebExtension extension) {
    // Gecko's returned value is ignored, and the caller only learns of success or failure.
    controller()
        .setAllowedInPrivateBrowsing(extension, allowed)
        .accept(still -> succeedAllowedChange(result, extension), error -> result.error(error));
  }

  static void succeedAllowedChange(
      @NonNull WebExtensionWorkspace.VoidResult result,
      @NonNull WebExtension extension) {
    result.success();
  }

  @Override
  public GeckoResult<WebExtension.PermissionPromptResponse> onInstallPromptRequest(
      @NonNull WebExtension extension,
      @NonNull String[] permissions,
      @NonNull String[] origins,
      @NonNull String[] dataCollectionPermissions) {
    GeckoResult<WebExtension.PermissionPromptResponse> result = new GeckoResult<>();
    // Install prompts are neither updates nor optional requests.
    requestPermission(
        extension,
        permissions,
        origins,
        dataCollectionPermissions,
        false,
        false,
        allowed -> completeInstallPrompt(result, allowed));
    return result;
  }

  static void completeInstallPrompt(
      @NonNull GeckoResult<WebExtension.PermissionPromptResponse> result, boolean allowed) {
    // Only the first flag reflects the host's answer. The other two flags are always false.
    result.complete(
        new WebExtension.PermissionPromptResponse(allowed, false, false));
  }

  @Override
  public GeckoResult<AllowOrDeny> onOptionalPrompt(
      @NonNull WebExtension extension,
      @NonNull String[] permissions,
      @NonNull String[] origins,
      @NonNull String[] dataCollectionPermissions) {
    // Optional permission requests are flagged optional and not update.
    return requestAllowOrDeny(
        extension, permissions, origins, dataCollectionPermissions, false, true);
  }

  @Override
  public GeckoResult<AllowOrDeny> onUpdatePrompt(
      @NonNull WebExtension extension,
      @NonNull String[] permissions,
      @NonNull String[] origins,
      @NonNull String[] dataCollectionPermissions) {
    // Update prompts are flagged update and not optional.
    return requestAllowOrDeny(
        extension, permissions, origins, dataCollectionPermissions, true, false);
  }

  @NonNull
  private GeckoResult<AllowOrDeny> requestAllowOrDeny(
      @NonNull WebExtension extension,
      @NonNull String[] permissions,
      @NonNull String[] origins,
      @NonNull String[] dataCollectionPermissions,
      boolean updating,
      boolean optional) {
    GeckoResult<AllowOrDeny> result = new GeckoResult<>();
    requestPermission(
        extension,
        permissions,
        origins,
        dataCollectionPermissions,
        updating,
        optional,
        allowed -> completeAllowOrDeny(result, allowed));
    return result;
  }

  static void completeAllowOrDeny(
      @NonNull GeckoResult<AllowOrDeny> result, boolean allowed) {
    result.complete(allowed ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
  }

  private void requestPermission(
      @NonNull WebExtension extension,
      @NonNull String[] permissions,
      @NonNull String[] origins,
      @NonNull String[] dataCollectionPermissions,
      boolean updating,
      boolean optional,
      @NonNull PermissionResult completion) {
    WebExtensionWorkspace.WebExtensionPermissionRequest request =
        new WebExtensionWorkspace.WebExtensionPermissionRequest.Builder()
            .setExtensionId(extension.id)
            .setExtensionName(extension.metaData.name)
            .setPermissions(Arrays.asList(permissions))
            .setOrigins(Arrays.asList(origins))
            .setDataCollectionPermissions(Arrays.asList(dataCollectionPermissions))
            .setUpdate(updating)
            .setOptional(optional)
            .setPermissionDetails(Collections.emptyList())
            .build();
    permissionApi.requestPermission(
        request,
        new WebExtensionWorkspace.Result<Boolean>() {
          @Override
          public void success(@NonNull Boolean value) {
            // A null or false answer denies, and a host error below also denies, so a prompt never
            // completes exceptionally.
            completion.complete(Boolean.TRUE.equals(value));
          }

          @Override
          public void error(@NonNull Throwable error) {
            completion.complete(false);
          }
        });
  }

  /**
   * Callback that receives the boolean outcome of a permission prompt.
   */
  public interface PermissionResult {
    void complete(boolean allowed);
  }

  @NonNull
  private GeckoResult<GeckoSession> createTab(
      @NonNull WebExtension extension,
      @Nullable String url,
      boolean active,
      int index,
      boolean pinned,
      boolean readerMode) {
    ZalnezoWebViewManager manager = plugin.zalnezoWebViewManager;
    // Preallocates the view id that the host's new tab will use and that the session is stored
    // under in windowWebViewSessions.
    int viewId = ++manager.windowAutoincrementId;
    WebExtensionWorkspace.WebExtensionCreateTabRequest request =
        new WebExtensionWorkspace.WebExtensionCreateTabRequest.Builder()
            .setUrl(url != null ? url : "about:blank")
            .setActive(false)
            .setIndex((long) index)
            .setPinned(pinned)
            .setPreallocatedHandle(
                new WebExtensionWorkspace.EngineViewHandle.Builder()
                    .setViewId((long) viewId)
                    .setDocumentEpoch(0L)
                    .build())
            .setAllowPrivate(extension.metaData.allowedInPrivateBrowsing)
            .setOpenInReaderMode(readerMode)
            .build();
    GeckoResult<GeckoSession> pending = new GeckoResult<>();
    workspaceApi.createTab(
        request,
        new WebExtensionWorkspace.Result<WebExtensionWorkspace.WebExtensionCreateTabResult>() {
          @Override
          public void success(
              @NonNull WebExtensionWorkspace.WebExtensionCreateTabResult result) {
            String browserTabId = result.getBrowserTabId();
            // Private mode follows the host's incognito flag. The session is not opened here: the
            // options page opens it, and onNewTab hands it to Gecko.
            OverscrollGeckoSession session =
                new OverscrollGeckoSession(
                    new GeckoSessionSettings.Builder()
                        .usePrivateMode(result.getIncognito())
                        .build());
            // Gives the new session delegates for every registered extension, just as attachTab
            // does.
            for (WebExtension createdExtension : registeredExtensions.values()) {
              session.getWebExtensionController().setTabDelegate(createdExtension, WebExtensionManager.this);
              session.getWebExtensionController().setActionDelegate(createdExtension, WebExtensionManager.this);
            }
            createdTabs.put(browserTabId, new CreatedTab(session, viewId));
            // The pending window entry gets a fresh result that nothing in this manager waits on.
            manager.windowWebViewSessions.put(
                viewId, new ZalnezoWebViewManager.PendingWindowSession(new GeckoResult<>(), session));
            // An inactive tab is complete as soon as it is recorded.
            if (!active) {
              pending.complete(session);
              return;
            }
            WebExtensionWorkspace.WebExtensionUpdateTabRequest updateRequest =
                new WebExtensionWorkspace.WebExtensionUpdateTabRequest.Builder()
                    .setBrowserTabId(browserTabId)
                    .setActive(true)
                    .build();
            // Set before the request, so a snapshot sync during activation skips
            // setTabActive(true) for this tab.
            pendingExtensionActivationTabId = browserTabId;
            updateTabRequest(updateRequest, browserTabId)
                .accept(
                    allowed -> {
                      if (allowed == AllowOrDeny.ALLOW) {
                        pending.complete(session);
                        return;
                      }
                      // Activation was refused, so the created tab is closed again.
                      removeBrowserTabs(Arrays.asList(browserTabId))
                          .accept(
                              removed ->
                                  pending.completeExceptionally(
                                      new IllegalStateException(
                                          removed == AllowOrDeny.ALLOW
                                              ? "Could not activate extension tab"
                                              : "Could not activate or close the created extension tab")));
                    });
          }

          @Override
          public void error(@NonNull Throwable error) {
            // If the host cannot create the tab, no session is made, but the id counter has
            // already advanced.
            pending.completeExceptionally(error);
          }
        });
    return pending;
  }

  @NonNull
  private GeckoResult<AllowOrDeny> updateTabRequest(
      @NonNull WebExtensionWorkspace.WebExtensionUpdateTabRequest request,
      @Nullable String activationTabId) {
    // Maps the host reply to ALLOW on success or DENY on any error, and clears the activation mark
    // in both cases.
    GeckoResult<AllowOrDeny> allowed = new GeckoResult<>();
    workspaceApi.updateTab(
        request,
        new WebExtensionWorkspace.Result<WebExtensionWorkspace.WebExtensionTabResult>() {
          @Override
          public void success(@NonNull WebExtensionWorkspace.WebExtensionTabResult result) {
            clearActivationForTab(activationTabId);
            allowed.complete(AllowOrDeny.ALLOW);
          }

          @Override
          public void error(@NonNull Throwable error) {
            clearActivationForTab(activationTabId);
            allowed.complete(AllowOrDeny.DENY);
          }
        });
    return allowed;
  }

  @NonNull
  private AllowOrDeny allowTabChange(
      @NonNull WebExtension.UpdateTabDetails details,
      @NonNull GeckoSession session,
      @NonNull AllowOrDeny allowed) {
    // Muting is applied only for an allowed update that sets muted.
    if (allowed == AllowOrDeny.ALLOW && details.muted != null) {
      new TabMediaSession(session).muteAudio(details.muted);
    }
    return allowed;
  }

  private void clearActivationForTab(@Nullable String tabId) {
    // Clears only when the mark still names this tab, so a newer pending activation of another tab
    // survives.
    if (tabId != null && tabId.equals(pendingExtensionActivationTabId)) {
      pendingExtensionActivationTabId = null;
    }
  }

  void listExtensionsWithTimeout(GeckoResult<List<WebExtension>> result, long deadline) {
    // After dispose, a scheduled retry fails instead of querying the controller.
    if (disposed) {
      result.completeExceptionally(new IllegalStateException("Extension manager disposed"));
      return;
    }
    // Makes a new attempt with the original deadline, so all retries together stay within the
    // first 5 seconds.
    GeckoResult<List<WebExtension>> attempt = listExtensions(deadline);
    attempt.accept(result::complete, result::completeExceptionally);
  }

  // Retries every 100 ms until the deadline while the runtime has no list listener yet.
  private GeckoResult<List<WebExtension>> retryListExtensions(
      long deadline, Throwable error) {
    // Only the query error saying no listener handles the list is retried. With a 5 second
    // deadline and 100 ms spacing, that is roughly 50 attempts before the error is returned.
    if (!(error instanceof EventDispatcher.QueryException)
        || !"No listener for GeckoView:WebExtension:List".equals(((EventDispatcher.QueryException) error).data)
        || SystemClock.elapsedRealtime() >= deadline) {
      return GeckoResult.fromException(error);
    }
    GeckoResult<List<WebExtension>> delayed = new GeckoResult<>();
    new Handler(Looper.getMainLooper()).postDelayed(
        () -> listExtensionsWithTimeout(delayed, deadline), 100L);
    return delayed;
  }

  static void openOptionsSession(String optionsUrl, GeckoSession session) {
    // Opens the session on the shared runtime before loading, because a URI load needs an open
    // session.
    session.open(ZalnezoWebViewManager.geckoRuntime);
    session.loadUri(optionsUrl);
  }

  private static void logOptionsPageError(Throwable error) {
    Log.e("WebExtensionManager", "Could not open extension options", error);
  }

  /**
   * Pairs a created tab's session with its preallocated id, the key used in windowWebViewSessions.
   */
  public static final class CreatedTab {
    final GeckoSession session;
    /**
     * Same value as the view id in the handle sent with the create request.
     */
    final int windowId;

    public CreatedTab(@NonNull GeckoSession session, int windowId) {
      this.session = session;
      this.windowId = windowId;
    }
  }

  public void dispose() {
    // Set first so that any pending list retry stops.
    disposed = true;
    // Unregisters every incoming host API by passing null as the handler.
    WebExtensionWorkspace.WebExtensionContextMenuApi.setUp(plugin.messenger, null);
    WebExtensionWorkspace.WebExtensionManagementApi.setUp(plugin.messenger, null);
    WebExtensionWorkspace.WebExtensionPopupHostApi.setUp(plugin.messenger, null);
    WebExtensionWorkspace.WebExtensionHostStateApi.setUp(plugin.messenger, null);
    WebExtensionWorkspace.WebExtensionActionApi.setUp(plugin.messenger, null);
    // Clears the extension-level delegates and the per-session delegates on both attached and
    // created tabs.
    for (WebExtension extension : registeredExtensions.values()) {
      extension.setActionDelegate(null);
      extension.setTabDelegate(null);
      for (int viewId : browserTabs.values()) {
        ZalnezoWebView webView = plugin.zalnezoWebViewManager.nativeWebViews.get(viewId);
        if (webView != null && webView.getBrowserSession() != null) {
          webView.getBrowserSession().getWebExtensionController().setTabDelegate(extension, null);
          webView.getBrowserSession().getWebExtensionController().setActionDelegate(extension, null);
        }
      }
      for (CreatedTab createdTab : createdTabs.values()) {
        createdTab.session.getWebExtensionController().setTabDelegate(extension, null);
        createdTab.session.getWebExtensionController().setActionDelegate(extension, null);
      }
    }
    // Closes only the created sessions that still have a pending window entry and are open.
    for (CreatedTab createdTab : createdTabs.values()) {
      ZalnezoWebViewManager.PendingWindowSession pending =
          plugin.zalnezoWebViewManager.windowWebViewSessions.remove(createdTab.windowId);
      if (pending != null && pending.session.isOpen()) pending.session.close();
    }
    createdTabs.clear();
    registeredExtensions.clear();
    browserActions.clear();
    tabActions.clear();
    browserTabs.clear();
    activeBrowserTabId = null;
    activeGeckoSession = null;
    pendingExtensionActivationTabId = null;
    popupSources.clear();
    // The runtime is checked first because controller() would throw without it. The delegate is
    // cleared only if it still points at this manager.
    if (ZalnezoWebViewManager.geckoRuntime != null
        && controller().getPromptDelegate() == this) {
      controller().setPromptDelegate(null);
    }
  }

  /**
   * Provides a MediaSession bound to a given tab session, which allowTabChange uses to mute or
   * unmute it.
   */
  public static final class TabMediaSession extends MediaSession {
    public TabMediaSession(@NonNull GeckoSession session) {
      super(session);
    }
  }

  @NonNull
  private WebExtensionController controller() {
    GeckoRuntime runtime = ZalnezoWebViewManager.geckoRuntime;
    if (runtime == null) throw new IllegalStateException("GeckoRuntime is not initialized");
    return runtime.getWebExtensionController();
  }
}
