/*
 * Defines the values and the calls that pass between the plug-in and Dart over Flutter message
 * channels for web extensions. Data classes turn into and out of positional lists through toList
 * and fromList, and PigeonCodec tags each value with a type code, so nested values come back as
 * objects. Host APIs take Dart's calls: setUpChannels binds one handler per method name, the
 * dispatch methods unpack the argument list, and the answer goes back as a one-element list or as
 * wrapError's three elements. Flutter APIs go the other way: send wraps one argument in a list,
 * and decodeReply or decodeVoidReply turn Dart's reply into a callback on a Result.
 */
package com.zalnezo.webview.android.geckoview;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BasicMessageChannel.Reply;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Pigeon-style messages and APIs between the web-extension plug-in and the Dart workspace, in the
 * shape of WebViewScreenshot. It holds the members that WebExtensionManager and the kind-switch
 * handlers beside it use. Channels are "dev.flutter.pigeon.zalnezo_webview.<Api>.<method>", with
 * ".<suffix>" when a suffix is given.
 */
@SuppressWarnings("unchecked")
public class WebExtensionWorkspace {
  /**
   * channelName uses it for the host APIs and the Flutter APIs alike, so both directions share one
   * naming scheme.
   */
  private static final String CHANNEL_PREFIX = "dev.flutter.pigeon.zalnezo_webview.";

  // Builds the three-element error reply in the order code, message, details, as WebViewScreenshot
  // does.
  @NonNull
  public static ArrayList<Object> wrapError(@NonNull Throwable exception) {
    // Capacity 3 because both branches add exactly three elements; an error reply has three
    // elements and a success reply has one.
    ArrayList<Object> errorList = new ArrayList<>(3);
    if (exception instanceof FlutterError) {
      FlutterError error = (FlutterError) exception;
      errorList.add(error.code);
      errorList.add(error.getMessage());
      errorList.add(error.details);
    } else {
      // Example: new IllegalStateException("gone") gives ["java.lang.IllegalStateException: gone",
      // "IllegalStateException", "Cause: null, Stacktrace: ..."], so for a plain exception the
      // code slot holds toString and the message slot holds the simple class name.
      errorList.add(exception.toString());
      errorList.add(exception.getClass().getSimpleName());
      errorList.add(
          "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
    }
    return errorList;
  }

  @NonNull
  private static FlutterError createConnectionError(@NonNull String channelName) {
    // The details are an empty string, not null, and the message names the channel, so a failed
    // call can be traced back to its method.
    return new FlutterError(
        "channel-error", "Unable to establish connection on channel: '" + channelName + "'.", "");
  }

  // Unchecked, so it can be thrown from callbacks that declare no exceptions.
  public static class FlutterError extends RuntimeException {

    /** The error code. */
    public final String code;

    /** The error details. */
    public final Object details;

    /**
     * The message goes to RuntimeException, so getMessage returns it for wrapError's message slot;
     * code and details are kept as given, and details may be null.
     */
    public FlutterError(@NonNull String code, @Nullable String message, @Nullable Object details) {
      super(message);
      this.code = code;
      this.details = details;
    }
  }

  // The null check of a required field, run by each build() and so by each fromList.
  private static <T> T nonNull(@Nullable T value, @NonNull String field) {
    if (value == null) {
      // Example: EngineViewHandle.fromList on [7L, null] reaches build, and this throws
      // IllegalStateException with the text Nonnull field "documentEpoch" is null. naming the
      // field that was missing.
      throw new IllegalStateException("Nonnull field \"" + field + "\" is null.");
    }
    return value;
  }

  /** Written as its index. Only the constants that the plug-in reports are declared. */
  public enum WebExtensionCapability {
    INSTALL_LOCAL_PACKAGE(0),
    UNINSTALL(1),
    ENABLE_DISABLE(2),
    PERMISSIONS(3),
    PRIVATE_BROWSING(4),
    ACTION(5),
    TABS(6);

    /**
     * Must equal the constant's position in the declaration, because PigeonCodec reads an enum
     * back with values()[index]. Example: TABS is written as 6L and read back as values()[6],
     * which is TABS; a constant declared out of order would come back as a different constant.
     */
    final int index;

    WebExtensionCapability(int index) {
      this.index = index;
    }
  }

  /** Written as its index. Only the constant that the plug-in reports is declared. */
  public enum WebExtensionDataBackend {
    /**
     * With only one constant, any index other than 0 read by PigeonCodec falls outside values()
     * and throws ArrayIndexOutOfBoundsException.
     */
    UNAVAILABLE(0);

    final int index;

    WebExtensionDataBackend(int index) {
      this.index = index;
    }
  }

  /** An engine view, by its platform view id and the epoch of its document. */
  public static final class EngineViewHandle {
    /**
     * Both fields are required, and build and fromList reject a handle that lacks either, so every
     * handle they produce carries both.
     */
    private @NonNull Long viewId;
    private @NonNull Long documentEpoch;

    public @NonNull Long getViewId() {
      return viewId;
    }

    /**
     * Builder fields stay nullable until build, and build is where the required ones are checked;
     * the setters accept any value, null included.
     */
    public static final class Builder {
      private @Nullable Long viewId;
      private @Nullable Long documentEpoch;

      public @NonNull Builder setViewId(@NonNull Long setterArg) {
        this.viewId = setterArg;
        return this;
      }

      public @NonNull Builder setDocumentEpoch(@NonNull Long setterArg) {
        this.documentEpoch = setterArg;
        return this;
      }

      public @NonNull EngineViewHandle build() {
        EngineViewHandle pigeonReturn = new EngineViewHandle();
        pigeonReturn.viewId = nonNull(viewId, "viewId");
        pigeonReturn.documentEpoch = nonNull(documentEpoch, "documentEpoch");
        return pigeonReturn;
      }
    }

    /**
     * The positions, viewId at 0 and documentEpoch at 1, are the wire format: fromList reads the
     * same indexes, so the two methods must change together, and so must the peer that decodes the
     * list.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(viewId, documentEpoch));
    }

    /**
     * The casts expect both elements to arrive as Long; a list with fewer than two elements throws
     * IndexOutOfBoundsException before build runs.
     */
    public static @NonNull EngineViewHandle fromList(@NonNull ArrayList<Object> list) {
      return new Builder()
          .setViewId((Long) list.get(0))
          .setDocumentEpoch((Long) list.get(1))
          .build();
    }
  }

  /** Asks for an extension's badge, in one tab or, with no tab id, the global one. */
  public static final class WebExtensionBadgeRequest {
    private @NonNull String extensionId;
    private @Nullable String browserTabId;

    public @NonNull String getExtensionId() {
      return extensionId;
    }

    public @Nullable String getBrowserTabId() {
      return browserTabId;
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(extensionId, browserTabId));
    }

    public static @NonNull WebExtensionBadgeRequest fromList(@NonNull ArrayList<Object> list) {
      WebExtensionBadgeRequest pigeonResult = new WebExtensionBadgeRequest();
      // fromList fills the fields directly instead of through a Builder, but applies the same
      // nonNull check to extensionId; browserTabId may be null.
      pigeonResult.extensionId = nonNull((String) list.get(0), "extensionId");
      pigeonResult.browserTabId = (String) list.get(1);
      return pigeonResult;
    }
  }

  /** Badge text, and its colours as unsigned ARGB values. */
  public static final class WebExtensionBadge {
    /**
     * Colours are Long because an unsigned ARGB value can exceed the int range: opaque red
     * 0xFFFF0000 is 4294901760, above Integer.MAX_VALUE 2147483647. Either colour may be null.
     */
    private @NonNull String text;
    private @Nullable Long backgroundColor;
    private @Nullable Long textColor;

    public static final class Builder {
      private @Nullable String text;
      private @Nullable Long backgroundColor;
      private @Nullable Long textColor;

      public @NonNull Builder setText(@NonNull String setterArg) {
        this.text = setterArg;
        return this;
      }

      public @NonNull Builder setBackgroundColor(@Nullable Long setterArg) {
        this.backgroundColor = setterArg;
        return this;
      }

      public @NonNull Builder setTextColor(@Nullable Long setterArg) {
        this.textColor = setterArg;
        return this;
      }

      public @NonNull WebExtensionBadge build() {
        WebExtensionBadge pigeonReturn = new WebExtensionBadge();
        // Only text is required; both colours may stay null.
        pigeonReturn.text = nonNull(text, "text");
        pigeonReturn.backgroundColor = backgroundColor;
        pigeonReturn.textColor = textColor;
        return pigeonReturn;
      }
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(text, backgroundColor, textColor));
    }

    public static @NonNull WebExtensionBadge fromList(@NonNull ArrayList<Object> list) {
      // Positions: 0 text, 1 background colour, 2 text colour, the same order that toList writes.
      return new Builder()
          .setText((String) list.get(0))
          .setBackgroundColor((Long) list.get(1))
          .setTextColor((Long) list.get(2))
          .build();
    }
  }

  /** An extension action's title and badge. */
  public static final class WebExtensionActionPresentation {
    private @Nullable String title;
    /**
     * badge is a nested data class, so toList holds the WebExtensionBadge object itself, and
     * PigeonCodec writes it under its own tag inside the list.
     */
    private @NonNull WebExtensionBadge badge;

    public @NonNull WebExtensionBadge getBadge() {
      return badge;
    }

    public static final class Builder {
      private @Nullable String title;
      private @Nullable WebExtensionBadge badge;

      public @NonNull Builder setTitle(@Nullable String setterArg) {
        this.title = setterArg;
        return this;
      }

      public @NonNull Builder setBadge(@NonNull WebExtensionBadge setterArg) {
        this.badge = setterArg;
        return this;
      }

      public @NonNull WebExtensionActionPresentation build() {
        WebExtensionActionPresentation pigeonReturn = new WebExtensionActionPresentation();
        pigeonReturn.title = title;
        pigeonReturn.badge = nonNull(badge, "badge");
        return pigeonReturn;
      }
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(title, badge));
    }

    public static @NonNull WebExtensionActionPresentation fromList(
        @NonNull ArrayList<Object> list) {
      // list.get(1) is already a WebExtensionBadge and not a list, because the codec decoded the
      // nested value under tag 133 before this runs.
      return new Builder()
          .setTitle((String) list.get(0))
          .setBadge((WebExtensionBadge) list.get(1))
          .build();
    }
  }

  /** An installed extension as the browser shows it; icon is PNG bytes, empty when it has none. */
  public static final class WebExtensionInfo {
    /**
     * Eleven fields, all required except name and description; icon is carried as raw bytes, which
     * the standard codec sends as a byte array.
     */
    private @NonNull String id;
    private @Nullable String name;
    private @NonNull String version;
    private @Nullable String description;
    private @NonNull String actionPopupUrl;
    private @NonNull Boolean hasAction;
    private @NonNull Boolean enabled;
    private @NonNull Boolean allowedInPrivateBrowsing;
    private @NonNull List<String> requiredPermissions;
    private @NonNull List<String> optionalPermissions;
    private @NonNull byte[] icon;

    public static final class Builder {
      private @Nullable String id;
      private @Nullable String name;
      private @Nullable String version;
      private @Nullable String description;
      private @Nullable String actionPopupUrl;
      private @Nullable Boolean hasAction;
      private @Nullable Boolean enabled;
      private @Nullable Boolean allowedInPrivateBrowsing;
      private @Nullable List<String> requiredPermissions;
      private @Nullable List<String> optionalPermissions;
      private @Nullable byte[] icon;

      public @NonNull Builder setId(@NonNull String setterArg) {
        this.id = setterArg;
        return this;
      }

      public @NonNull Builder setName(@Nullable String setterArg) {
        this.name = setterArg;
        return this;
      }

      public @NonNull Builder setVersion(@NonNull String setterArg) {
        this.version = setterArg;
        return this;
      }

      public @NonNull Builder setDescription(@Nullable String setterArg) {
        this.description = setterArg;
        return this;
      }

      public @NonNull Builder setActionPopupUrl(@NonNull String setterArg) {
        this.actionPopupUrl = setterArg;
        return this;
      }

      public @NonNull Builder setHasAction(@NonNull Boolean setterArg) {
        this.hasAction = setterArg;
        return this;
      }

      public @NonNull Builder setEnabled(@NonNull Boolean setterArg) {
        this.enabled = setterArg;
        return this;
      }

      public @NonNull Builder setAllowedInPrivateBrowsing(@NonNull Boolean setterArg) {
        this.allowedInPrivateBrowsing = setterArg;
        return this;
      }

      public @NonNull Builder setRequiredPermissions(@NonNull List<String> setterArg) {
        this.requiredPermissions = setterArg;
        return this;
      }

      public @NonNull Builder setOptionalPermissions(@NonNull List<String> setterArg) {
        this.optionalPermissions = setterArg;
        return this;
      }

      public @NonNull Builder setIcon(@NonNull byte[] setterArg) {
        this.icon = setterArg;
        return this;
      }

      public @NonNull WebExtensionInfo build() {
        WebExtensionInfo pigeonReturn = new WebExtensionInfo();
        pigeonReturn.id = nonNull(id, "id");
        pigeonReturn.name = name;
        pigeonReturn.version = nonNull(version, "version");
        pigeonReturn.description = description;
        pigeonReturn.actionPopupUrl = nonNull(actionPopupUrl, "actionPopupUrl");
        pigeonReturn.hasAction = nonNull(hasAction, "hasAction");
        pigeonReturn.enabled = nonNull(enabled, "enabled");
        pigeonReturn.allowedInPrivateBrowsing =
            nonNull(allowedInPrivateBrowsing, "allowedInPrivateBrowsing");
        pigeonReturn.requiredPermissions = nonNull(requiredPermissions, "requiredPermissions");
        pigeonReturn.optionalPermissions = nonNull(optionalPermissions, "optionalPermissions");
        // icon must be an array, possibly an empty one, because null fails here.
        pigeonReturn.icon = nonNull(icon, "icon");
        return pigeonReturn;
      }
    }

    /**
     * Positions 0 to 10 in declaration order; fromList reads the same indexes, so a field added
     * anywhere but the end would shift every field after it.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(
          Arrays.asList(
              id,
              name,
              version,
              description,
              actionPopupUrl,
              hasAction,
              enabled,
              allowedInPrivateBrowsing,
              requiredPermissions,
              optionalPermissions,
              icon));
    }

    /**
     * The List casts are unchecked: the types of the elements are not checked here, only where an
     * element is later used.
     */
    public static @NonNull WebExtensionInfo fromList(@NonNull ArrayList<Object> list) {
      return new Builder()
          .setId((String) list.get(0))
          .setName((String) list.get(1))
          .setVersion((String) list.get(2))
          .setDescription((String) list.get(3))
          .setActionPopupUrl((String) list.get(4))
          .setHasAction((Boolean) list.get(5))
          .setEnabled((Boolean) list.get(6))
          .setAllowedInPrivateBrowsing((Boolean) list.get(7))
          .setRequiredPermissions((List<String>) list.get(8))
          .setOptionalPermissions((List<String>) list.get(9))
          .setIcon((byte[]) list.get(10))
          .build();
    }
  }

  /** What the extension engine is and can do. */
  public static final class WebExtensionRuntimeStatus {
    private @NonNull Boolean available;
    private @NonNull String engine;
    private @NonNull String engineVersion;
    /**
     * capabilities and the two backends hold enum constants, which PigeonCodec writes as their
     * index under tag 129 or 130, including inside the list.
     */
    private @NonNull List<WebExtensionCapability> capabilities;
    private @NonNull List<String> packageExtensions;
    private @NonNull WebExtensionDataBackend bookmarksBackend;
    private @NonNull WebExtensionDataBackend historyBackend;

    public static final class Builder {
      private @Nullable Boolean available;
      private @Nullable String engine;
      private @Nullable String engineVersion;
      private @Nullable List<WebExtensionCapability> capabilities;
      private @Nullable List<String> packageExtensions;
      private @Nullable WebExtensionDataBackend bookmarksBackend;
      private @Nullable WebExtensionDataBackend historyBackend;

      public @NonNull Builder setAvailable(@NonNull Boolean setterArg) {
        this.available = setterArg;
        return this;
      }

      public @NonNull Builder setEngine(@NonNull String setterArg) {
        this.engine = setterArg;
        return this;
      }

      public @NonNull Builder setEngineVersion(@NonNull String setterArg) {
        this.engineVersion = setterArg;
        return this;
      }

      public @NonNull Builder setCapabilities(@NonNull List<WebExtensionCapability> setterArg) {
        this.capabilities = setterArg;
        return this;
      }

      public @NonNull Builder setPackageExtensions(@NonNull List<String> setterArg) {
        this.packageExtensions = setterArg;
        return this;
      }

      public @NonNull Builder setBookmarksBackend(@NonNull WebExtensionDataBackend setterArg) {
        this.bookmarksBackend = setterArg;
        return this;
      }

      public @NonNull Builder setHistoryBackend(@NonNull WebExtensionDataBackend setterArg) {
        this.historyBackend = setterArg;
        return this;
      }

      public @NonNull WebExtensionRuntimeStatus build() {
        WebExtensionRuntimeStatus pigeonReturn = new WebExtensionRuntimeStatus();
        pigeonReturn.available = nonNull(available, "available");
        pigeonReturn.engine = nonNull(engine, "engine");
        pigeonReturn.engineVersion = nonNull(engineVersion, "engineVersion");
        pigeonReturn.capabilities = nonNull(capabilities, "capabilities");
        pigeonReturn.packageExtensions = nonNull(packageExtensions, "packageExtensions");
        pigeonReturn.bookmarksBackend = nonNull(bookmarksBackend, "bookmarksBackend");
        pigeonReturn.historyBackend = nonNull(historyBackend, "historyBackend");
        return pigeonReturn;
      }
    }

    /**
     * Positions 0 to 6: available, engine, engineVersion, capabilities, packageExtensions,
     * bookmarksBackend, historyBackend.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(
          Arrays.asList(
              available,
              engine,
              engineVersion,
              capabilities,
              packageExtensions,
              bookmarksBackend,
              historyBackend));
    }

    /**
     * The capabilities list already holds WebExtensionCapability constants, because the codec
     * decodes each element by its own tag before this cast runs.
     */
    public static @NonNull WebExtensionRuntimeStatus fromList(@NonNull ArrayList<Object> list) {
      return new Builder()
          .setAvailable((Boolean) list.get(0))
          .setEngine((String) list.get(1))
          .setEngineVersion((String) list.get(2))
          .setCapabilities((List<WebExtensionCapability>) list.get(3))
          .setPackageExtensions((List<String>) list.get(4))
          .setBookmarksBackend((WebExtensionDataBackend) list.get(5))
          .setHistoryBackend((WebExtensionDataBackend) list.get(6))
          .build();
    }
  }

  /** The browser's windows in order, and the focused one. */
  public static final class WebExtensionWorkspaceSnapshot {
    /**
     * windows keeps the browser's window order; focusedWindowId may be null.
     */
    private @NonNull List<WebExtensionWindowSnapshot> windows;
    private @Nullable String focusedWindowId;

    public @NonNull List<WebExtensionWindowSnapshot> getWindows() {
      return windows;
    }

    public @Nullable String getFocusedWindowId() {
      return focusedWindowId;
    }

    public static final class Builder {
      private @Nullable List<WebExtensionWindowSnapshot> windows;
      private @Nullable String focusedWindowId;

      public @NonNull Builder setWindows(@NonNull List<WebExtensionWindowSnapshot> setterArg) {
        this.windows = setterArg;
        return this;
      }

      public @NonNull Builder setFocusedWindowId(@Nullable String setterArg) {
        this.focusedWindowId = setterArg;
        return this;
      }

      /**
       * Only windows is checked, so an empty list still makes a valid snapshot.
       */
      public @NonNull WebExtensionWorkspaceSnapshot build() {
        WebExtensionWorkspaceSnapshot pigeonReturn = new WebExtensionWorkspaceSnapshot();
        pigeonReturn.windows = nonNull(windows, "windows");
        pigeonReturn.focusedWindowId = focusedWindowId;
        return pigeonReturn;
      }
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(windows, focusedWindowId));
    }

    public static @NonNull WebExtensionWorkspaceSnapshot fromList(
        @NonNull ArrayList<Object> list) {
      return new Builder()
          .setWindows((List<WebExtensionWindowSnapshot>) list.get(0))
          .setFocusedWindowId((String) list.get(1))
          .build();
    }
  }

  /** The change from the last snapshot: windows removed, windows added or replaced, new order. */
  public static final class WebExtensionWorkspaceDelta {
    /**
     * The three lists are required even when empty, and focusedWindowId is optional; there is no
     * Builder, and in this file only fromList sets these fields.
     */
    private @NonNull List<String> removedWindowIds;
    private @NonNull List<WebExtensionWindowSnapshot> upsertedWindows;
    private @NonNull List<String> windowOrder;
    private @Nullable String focusedWindowId;

    public @NonNull List<String> getRemovedWindowIds() {
      return removedWindowIds;
    }

    public @NonNull List<WebExtensionWindowSnapshot> getUpsertedWindows() {
      return upsertedWindows;
    }

    public @NonNull List<String> getWindowOrder() {
      return windowOrder;
    }

    public @Nullable String getFocusedWindowId() {
      return focusedWindowId;
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(
          Arrays.asList(removedWindowIds, upsertedWindows, windowOrder, focusedWindowId));
    }

    public static @NonNull WebExtensionWorkspaceDelta fromList(@NonNull ArrayList<Object> list) {
      WebExtensionWorkspaceDelta pigeonResult = new WebExtensionWorkspaceDelta();
      // Each required list goes through nonNull, so a delta that lacks one fails while decoding,
      // with the field's name in the message.
      pigeonResult.removedWindowIds = nonNull((List<String>) list.get(0), "removedWindowIds");
      pigeonResult.upsertedWindows =
          nonNull((List<WebExtensionWindowSnapshot>) list.get(1), "upsertedWindows");
      pigeonResult.windowOrder = nonNull((List<String>) list.get(2), "windowOrder");
      pigeonResult.focusedWindowId = (String) list.get(3);
      return pigeonResult;
    }
  }

  /** A window's tabs in order, and its active tab. */
  public static final class WebExtensionWindowSnapshot {
    private @NonNull String id;
    private @NonNull List<WebExtensionTabSnapshot> tabs;
    /**
     * tabs keep their order within the window; activeTabId may be null.
     */
    private @Nullable String activeTabId;

    public @NonNull String getId() {
      return id;
    }

    public @NonNull List<WebExtensionTabSnapshot> getTabs() {
      return tabs;
    }

    public @Nullable String getActiveTabId() {
      return activeTabId;
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(id, tabs, activeTabId));
    }

    public static @NonNull WebExtensionWindowSnapshot fromList(@NonNull ArrayList<Object> list) {
      WebExtensionWindowSnapshot pigeonResult = new WebExtensionWindowSnapshot();
      // id and tabs are required, and activeTabId is taken as it arrives.
      pigeonResult.id = nonNull((String) list.get(0), "id");
      pigeonResult.tabs = nonNull((List<WebExtensionTabSnapshot>) list.get(1), "tabs");
      pigeonResult.activeTabId = (String) list.get(2);
      return pigeonResult;
    }
  }

  /** A tab of a window snapshot; its page fields are updated in place by updateTabMeta. */
  public static final class WebExtensionTabSnapshot {
    /**
     * Only id is fixed; url, title and loading have setters, so a snapshot that is already held
     * can take new page values.
     */
    private @NonNull String id;
    private @Nullable String url;
    private @Nullable String title;
    private @Nullable Boolean loading;

    public @NonNull String getId() {
      return id;
    }

    public void setUrl(@Nullable String setterArg) {
      this.url = setterArg;
    }

    public void setTitle(@Nullable String setterArg) {
      this.title = setterArg;
    }

    public void setLoading(@Nullable Boolean setterArg) {
      this.loading = setterArg;
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(id, url, title, loading));
    }

    public static @NonNull WebExtensionTabSnapshot fromList(@NonNull ArrayList<Object> list) {
      WebExtensionTabSnapshot pigeonResult = new WebExtensionTabSnapshot();
      // Positions: 0 id, 1 url, 2 title, 3 loading; only the id is checked.
      pigeonResult.id = nonNull((String) list.get(0), "id");
      pigeonResult.url = (String) list.get(1);
      pigeonResult.title = (String) list.get(2);
      pigeonResult.loading = (Boolean) list.get(3);
      return pigeonResult;
    }
  }

  /** New page fields of an attached tab; a null field leaves the old value. */
  public static final class WebExtensionTabMetaUpdate {
    private @NonNull String browserTabId;
    /**
     * The handle names the engine view, so an update carries both the browser tab id and the view
     * it belongs to.
     */
    private @NonNull EngineViewHandle handle;
    private @Nullable String url;
    private @Nullable String title;
    private @Nullable Boolean loading;

    public @NonNull String getBrowserTabId() {
      return browserTabId;
    }

    public @NonNull EngineViewHandle getHandle() {
      return handle;
    }

    public @Nullable String getUrl() {
      return url;
    }

    public @Nullable String getTitle() {
      return title;
    }

    public @Nullable Boolean getLoading() {
      return loading;
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(browserTabId, handle, url, title, loading));
    }

    public static @NonNull WebExtensionTabMetaUpdate fromList(@NonNull ArrayList<Object> list) {
      WebExtensionTabMetaUpdate pigeonResult = new WebExtensionTabMetaUpdate();
      pigeonResult.browserTabId = nonNull((String) list.get(0), "browserTabId");
      // The handle at position 1 is an EngineViewHandle already decoded by the codec under tag
      // 131; a null handle fails the nonNull check.
      pigeonResult.handle = nonNull((EngineViewHandle) list.get(1), "handle");
      pigeonResult.url = (String) list.get(2);
      pigeonResult.title = (String) list.get(3);
      pigeonResult.loading = (Boolean) list.get(4);
      return pigeonResult;
    }
  }

  /** Joins a browser tab id to the engine view that shows it. */
  public static final class WebExtensionTabAttachment {
    /**
     * Both fields are required: a tab id without a view, or a view without a tab id, fails in
     * fromList.
     */
    private @NonNull String browserTabId;
    private @NonNull EngineViewHandle handle;

    public @NonNull String getBrowserTabId() {
      return browserTabId;
    }

    public @NonNull EngineViewHandle getHandle() {
      return handle;
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(browserTabId, handle));
    }

    public static @NonNull WebExtensionTabAttachment fromList(@NonNull ArrayList<Object> list) {
      WebExtensionTabAttachment pigeonResult = new WebExtensionTabAttachment();
      pigeonResult.browserTabId = nonNull((String) list.get(0), "browserTabId");
      pigeonResult.handle = nonNull((EngineViewHandle) list.get(1), "handle");
      return pigeonResult;
    }
  }

  /** Passed to attachPopup, which ignores it; the plug-in reads none of its fields. */
  public static final class WebExtensionPopupAttachment {
    /**
     * Writes an empty list, and fromList ignores whatever list arrives, so every instance carries
     * no data.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>();
    }

    public static @NonNull WebExtensionPopupAttachment fromList(@NonNull ArrayList<Object> list) {
      return new WebExtensionPopupAttachment();
    }
  }

  /**
   * An extension's action popup over a source tab. Dart's requests carry no handle; the plug-in's
   * own carry the view id that it set aside for the popup.
   */
  public static final class WebExtensionActionPopupRequest {
    private @NonNull String extensionId;
    private @NonNull String sourceTabId;
    private @Nullable EngineViewHandle preallocatedHandle;

    public @NonNull String getExtensionId() {
      return extensionId;
    }

    public @NonNull String getSourceTabId() {
      return sourceTabId;
    }

    public static final class Builder {
      private @Nullable String extensionId;
      private @Nullable String sourceTabId;
      private @Nullable EngineViewHandle preallocatedHandle;

      public @NonNull Builder setExtensionId(@NonNull String setterArg) {
        this.extensionId = setterArg;
        return this;
      }

      public @NonNull Builder setSourceTabId(@NonNull String setterArg) {
        this.sourceTabId = setterArg;
        return this;
      }

      public @NonNull Builder setPreallocatedHandle(@Nullable EngineViewHandle setterArg) {
        this.preallocatedHandle = setterArg;
        return this;
      }

      public @NonNull WebExtensionActionPopupRequest build() {
        WebExtensionActionPopupRequest pigeonReturn = new WebExtensionActionPopupRequest();
        pigeonReturn.extensionId = nonNull(extensionId, "extensionId");
        pigeonReturn.sourceTabId = nonNull(sourceTabId, "sourceTabId");
        // preallocatedHandle is the only optional field and is copied without a check.
        pigeonReturn.preallocatedHandle = preallocatedHandle;
        return pigeonReturn;
      }
    }

    public @NonNull ArrayList<Object> toList() {
      // Positions: 0 extensionId, 1 sourceTabId, 2 preallocatedHandle, which may be null on the
      // wire.
      return new ArrayList<>(Arrays.asList(extensionId, sourceTabId, preallocatedHandle));
    }

    public static @NonNull WebExtensionActionPopupRequest fromList(
        @NonNull ArrayList<Object> list) {
      return new Builder()
          .setExtensionId((String) list.get(0))
          .setSourceTabId((String) list.get(1))
          .setPreallocatedHandle((EngineViewHandle) list.get(2))
          .build();
    }
  }

  /** Tells Dart that an extension's action changed, in one tab or, with no tab id, globally. */
  public static final class WebExtensionBadgeChange {
    private @NonNull String extensionId;
    private @Nullable String browserTabId;

    public static final class Builder {
      private @Nullable String extensionId;
      private @Nullable String browserTabId;

      public @NonNull Builder setExtensionId(@NonNull String setterArg) {
        this.extensionId = setterArg;
        return this;
      }

      public @NonNull Builder setBrowserTabId(@Nullable String setterArg) {
        this.browserTabId = setterArg;
        return this;
      }

      public @NonNull WebExtensionBadgeChange build() {
        WebExtensionBadgeChange pigeonReturn = new WebExtensionBadgeChange();
        // Only extensionId is checked; a null browserTabId is what marks a change as global.
        pigeonReturn.extensionId = nonNull(extensionId, "extensionId");
        pigeonReturn.browserTabId = browserTabId;
        return pigeonReturn;
      }
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(extensionId, browserTabId));
    }

    public static @NonNull WebExtensionBadgeChange fromList(@NonNull ArrayList<Object> list) {
      return new Builder()
          .setExtensionId((String) list.get(0))
          .setBrowserTabId((String) list.get(1))
          .build();
    }
  }

  /** An extension's change to a tab; a null field is left as it is. */
  public static final class WebExtensionUpdateTabRequest {
    /**
     * Each Boolean has three states: true, false, or null to leave that property unchanged.
     */
    private @NonNull String browserTabId;
    private @Nullable Boolean active;
    private @Nullable Boolean autoDiscardable;
    private @Nullable Boolean highlighted;
    private @Nullable Boolean pinned;

    public static final class Builder {
      private @Nullable String browserTabId;
      private @Nullable Boolean active;
      private @Nullable Boolean autoDiscardable;
      private @Nullable Boolean highlighted;
      private @Nullable Boolean pinned;

      public @NonNull Builder setBrowserTabId(@NonNull String setterArg) {
        this.browserTabId = setterArg;
        return this;
      }

      public @NonNull Builder setActive(@Nullable Boolean setterArg) {
        this.active = setterArg;
        return this;
      }

      public @NonNull Builder setAutoDiscardable(@Nullable Boolean setterArg) {
        this.autoDiscardable = setterArg;
        return this;
      }

      public @NonNull Builder setHighlighted(@Nullable Boolean setterArg) {
        this.highlighted = setterArg;
        return this;
      }

      public @NonNull Builder setPinned(@Nullable Boolean setterArg) {
        this.pinned = setterArg;
        return this;
      }

      public @NonNull WebExtensionUpdateTabRequest build() {
        WebExtensionUpdateTabRequest pigeonReturn = new WebExtensionUpdateTabRequest();
        // browserTabId is required; every flag may stay null.
        pigeonReturn.browserTabId = nonNull(browserTabId, "browserTabId");
        pigeonReturn.active = active;
        pigeonReturn.autoDiscardable = autoDiscardable;
        pigeonReturn.highlighted = highlighted;
        pigeonReturn.pinned = pinned;
        return pigeonReturn;
      }
    }

    public @NonNull ArrayList<Object> toList() {
      // Positions: 0 browserTabId, 1 active, 2 autoDiscardable, 3 highlighted, 4 pinned.
      return new ArrayList<>(
          Arrays.asList(browserTabId, active, autoDiscardable, highlighted, pinned));
    }

    public static @NonNull WebExtensionUpdateTabRequest fromList(
        @NonNull ArrayList<Object> list) {
      return new Builder()
          .setBrowserTabId((String) list.get(0))
          .setActive((Boolean) list.get(1))
          .setAutoDiscardable((Boolean) list.get(2))
          .setHighlighted((Boolean) list.get(3))
          .setPinned((Boolean) list.get(4))
          .build();
    }
  }

  /** The tabs that an extension closes. */
  public static final class WebExtensionRemoveTabsRequest {
    private @NonNull List<String> browserTabIds;

    public static final class Builder {
      private @Nullable List<String> browserTabIds;

      public @NonNull Builder setBrowserTabIds(@NonNull List<String> setterArg) {
        this.browserTabIds = setterArg;
        return this;
      }

      public @NonNull WebExtensionRemoveTabsRequest build() {
        WebExtensionRemoveTabsRequest pigeonReturn = new WebExtensionRemoveTabsRequest();
        pigeonReturn.browserTabIds = nonNull(browserTabIds, "browserTabIds");
        return pigeonReturn;
      }
    }

    public @NonNull ArrayList<Object> toList() {
      // A one-element list whose only element is the id list itself, so on the wire this value is
      // a list inside a list.
      return new ArrayList<>(Collections.singletonList(browserTabIds));
    }

    public static @NonNull WebExtensionRemoveTabsRequest fromList(
        @NonNull ArrayList<Object> list) {
      // Reads the id list from position 0; an empty id list is accepted and a null one is not.
      return new Builder().setBrowserTabIds((List<String>) list.get(0)).build();
    }
  }

  /** A tab that an extension opens, with the view id that the plug-in set aside for it. */
  public static final class WebExtensionCreateTabRequest {
    private @NonNull String url;
    private @NonNull Boolean active;
    private @NonNull Long index;
    private @NonNull Boolean pinned;
    /**
     * Every field of this request is required, the preallocated handle included, so a create-tab
     * request without a handle fails in build.
     */
    private @NonNull EngineViewHandle preallocatedHandle;
    private @NonNull Boolean allowPrivate;
    private @NonNull Boolean openInReaderMode;

    public static final class Builder {
      private @Nullable String url;
      private @Nullable Boolean active;
      private @Nullable Long index;
      private @Nullable Boolean pinned;
      private @Nullable EngineViewHandle preallocatedHandle;
      private @Nullable Boolean allowPrivate;
      private @Nullable Boolean openInReaderMode;

      public @NonNull Builder setUrl(@NonNull String setterArg) {
        this.url = setterArg;
        return this;
      }

      public @NonNull Builder setActive(@NonNull Boolean setterArg) {
        this.active = setterArg;
        return this;
      }

      public @NonNull Builder setIndex(@NonNull Long setterArg) {
        this.index = setterArg;
        return this;
      }

      public @NonNull Builder setPinned(@NonNull Boolean setterArg) {
        this.pinned = setterArg;
        return this;
      }

      public @NonNull Builder setPreallocatedHandle(@NonNull EngineViewHandle setterArg) {
        this.preallocatedHandle = setterArg;
        return this;
      }

      public @NonNull Builder setAllowPrivate(@NonNull Boolean setterArg) {
        this.allowPrivate = setterArg;
        return this;
      }

      public @NonNull Builder setOpenInReaderMode(@NonNull Boolean setterArg) {
        this.openInReaderMode = setterArg;
        return this;
      }

      public @NonNull WebExtensionCreateTabRequest build() {
        WebExtensionCreateTabRequest pigeonReturn = new WebExtensionCreateTabRequest();
        pigeonReturn.url = nonNull(url, "url");
        pigeonReturn.active = nonNull(active, "active");
        pigeonReturn.index = nonNull(index, "index");
        pigeonReturn.pinned = nonNull(pinned, "pinned");
        pigeonReturn.preallocatedHandle = nonNull(preallocatedHandle, "preallocatedHandle");
        pigeonReturn.allowPrivate = nonNull(allowPrivate, "allowPrivate");
        pigeonReturn.openInReaderMode = nonNull(openInReaderMode, "openInReaderMode");
        return pigeonReturn;
      }
    }

    /**
     * Positions 0 to 6: url, active, index, pinned, preallocatedHandle, allowPrivate,
     * openInReaderMode.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(
          Arrays.asList(
              url, active, index, pinned, preallocatedHandle, allowPrivate, openInReaderMode));
    }

    public static @NonNull WebExtensionCreateTabRequest fromList(
        @NonNull ArrayList<Object> list) {
      return new Builder()
          .setUrl((String) list.get(0))
          .setActive((Boolean) list.get(1))
          .setIndex((Long) list.get(2))
          .setPinned((Boolean) list.get(3))
          .setPreallocatedHandle((EngineViewHandle) list.get(4))
          .setAllowPrivate((Boolean) list.get(5))
          .setOpenInReaderMode((Boolean) list.get(6))
          .build();
    }
  }

  /** The browser tab that Dart opened for createTab, and whether it is private. */
  public static final class WebExtensionCreateTabResult {
    private @NonNull String browserTabId;
    private @NonNull Boolean incognito;

    public @NonNull String getBrowserTabId() {
      return browserTabId;
    }

    public @NonNull Boolean getIncognito() {
      return incognito;
    }

    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>(Arrays.asList(browserTabId, incognito));
    }

    public static @NonNull WebExtensionCreateTabResult fromList(@NonNull ArrayList<Object> list) {
      WebExtensionCreateTabResult pigeonResult = new WebExtensionCreateTabResult();
      // Both fields are required, so a reply from Dart that lacks either fails while it is
      // decoded.
      pigeonResult.browserTabId = nonNull((String) list.get(0), "browserTabId");
      pigeonResult.incognito = nonNull((Boolean) list.get(1), "incognito");
      return pigeonResult;
    }
  }

  /** Dart's answer to updateTab; the plug-in reads none of its fields. */
  public static final class WebExtensionTabResult {
    /**
     * Writes an empty list and decodes any list to a blank instance, whatever Dart sent.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>();
    }

    public static @NonNull WebExtensionTabResult fromList(@NonNull ArrayList<Object> list) {
      return new WebExtensionTabResult();
    }
  }

  /** The permissions that an extension asks for at install, update or at run time (optional). */
  public static final class WebExtensionPermissionRequest {
    private @NonNull String extensionId;
    private @Nullable String extensionName;
    private @NonNull List<String> permissions;
    private @NonNull List<String> origins;
    private @NonNull List<String> dataCollectionPermissions;
    private @NonNull Boolean update;
    private @NonNull Boolean optional;
    /**
     * extensionName is the only optional field; permissionDetails holds untyped elements, each
     * decoded by the codec as whatever arrives.
     */
    private @NonNull List<Object> permissionDetails;

    public static final class Builder {
      private @Nullable String extensionId;
      private @Nullable String extensionName;
      private @Nullable List<String> permissions;
      private @Nullable List<String> origins;
      private @Nullable List<String> dataCollectionPermissions;
      private @Nullable Boolean update;
      private @Nullable Boolean optional;
      private @Nullable List<Object> permissionDetails;

      public @NonNull Builder setExtensionId(@NonNull String setterArg) {
        this.extensionId = setterArg;
        return this;
      }

      public @NonNull Builder setExtensionName(@Nullable String setterArg) {
        this.extensionName = setterArg;
        return this;
      }

      public @NonNull Builder setPermissions(@NonNull List<String> setterArg) {
        this.permissions = setterArg;
        return this;
      }

      public @NonNull Builder setOrigins(@NonNull List<String> setterArg) {
        this.origins = setterArg;
        return this;
      }

      public @NonNull Builder setDataCollectionPermissions(@NonNull List<String> setterArg) {
        this.dataCollectionPermissions = setterArg;
        return this;
      }

      public @NonNull Builder setUpdate(@NonNull Boolean setterArg) {
        this.update = setterArg;
        return this;
      }

      public @NonNull Builder setOptional(@NonNull Boolean setterArg) {
        this.optional = setterArg;
        return this;
      }

      public @NonNull Builder setPermissionDetails(@NonNull List<Object> setterArg) {
        this.permissionDetails = setterArg;
        return this;
      }

      public @NonNull WebExtensionPermissionRequest build() {
        WebExtensionPermissionRequest pigeonReturn = new WebExtensionPermissionRequest();
        pigeonReturn.extensionId = nonNull(extensionId, "extensionId");
        pigeonReturn.extensionName = extensionName;
        pigeonReturn.permissions = nonNull(permissions, "permissions");
        pigeonReturn.origins = nonNull(origins, "origins");
        pigeonReturn.dataCollectionPermissions =
            nonNull(dataCollectionPermissions, "dataCollectionPermissions");
        // update and optional are required flags, so each request carries a definite true or false
        // for both.
        pigeonReturn.update = nonNull(update, "update");
        pigeonReturn.optional = nonNull(optional, "optional");
        pigeonReturn.permissionDetails = nonNull(permissionDetails, "permissionDetails");
        return pigeonReturn;
      }
    }

    public @NonNull ArrayList<Object> toList() {
      // Positions 0 to 7 in declaration order, the same indexes that fromList reads.
      return new ArrayList<>(
          Arrays.asList(
              extensionId,
              extensionName,
              permissions,
              origins,
              dataCollectionPermissions,
              update,
              optional,
              permissionDetails));
    }

    public static @NonNull WebExtensionPermissionRequest fromList(
        @NonNull ArrayList<Object> list) {
      return new Builder()
          .setExtensionId((String) list.get(0))
          .setExtensionName((String) list.get(1))
          .setPermissions((List<String>) list.get(2))
          .setOrigins((List<String>) list.get(3))
          .setDataCollectionPermissions((List<String>) list.get(4))
          .setUpdate((Boolean) list.get(5))
          .setOptional((Boolean) list.get(6))
          .setPermissionDetails((List<Object>) list.get(7))
          .build();
    }
  }

  /** The result type of stageUpdateFromFile, which always fails; no field is read. */
  public static final class WebExtensionPendingUpdate {
    /**
     * Like the other empty classes, it writes an empty list and reads any list back as a blank
     * instance.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>();
    }

    public static @NonNull WebExtensionPendingUpdate fromList(@NonNull ArrayList<Object> list) {
      return new WebExtensionPendingUpdate();
    }
  }

  /** The element type of listContextMenuItems, which always fails; no field is read. */
  public static final class WebExtensionContextMenuItem {
    /**
     * Same empty form: nothing is written, and nothing is read back.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>();
    }

    public static @NonNull WebExtensionContextMenuItem fromList(@NonNull ArrayList<Object> list) {
      return new WebExtensionContextMenuItem();
    }
  }

  /** Passed to clickContextMenuItem, which always fails; no field is read. */
  public static final class WebExtensionContextMenuClickData {
    /**
     * Same empty form as WebExtensionContextMenuItem.
     */
    public @NonNull ArrayList<Object> toList() {
      return new ArrayList<>();
    }

    public static @NonNull WebExtensionContextMenuClickData fromList(
        @NonNull ArrayList<Object> list) {
      return new WebExtensionContextMenuClickData();
    }
  }

  /**
   * Writes the two enums (as their index, a Long) and every data class (as its toList) under type
   * codes from 129, in the order they are declared above; reading maps each code back.
   */
  public static class PigeonCodec extends StandardMessageCodec {
    /**
     * One codec shared by every channel in this file; it keeps no state, so a single instance can
     * serve them all.
     */
    public static final PigeonCodec INSTANCE = new PigeonCodec();

    /**
     * Private, so INSTANCE is the only codec of this class.
     */
    private PigeonCodec() {}

    @Override
    public Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
      switch (type) {
        // Java bytes are signed, so the tag 129 arrives as -127; the (byte) cast lets each case
        // match what writeValue wrote with stream.write.
        case (byte) 129:
          {
            Object value = readValue(buffer);
            // A null index stays null; otherwise the Long is narrowed to int and used as a
            // position in values().
            return value == null
                ? null
                : WebExtensionCapability.values()[((Long) value).intValue()];
          }
        case (byte) 130:
          {
            Object value = readValue(buffer);
            return value == null
                ? null
                : WebExtensionDataBackend.values()[((Long) value).intValue()];
          }
        case (byte) 131:
          // Each data-class tag reads the next value, a list, and rebuilds the object from it; the
          // elements inside that list have already been decoded.
          return EngineViewHandle.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 132:
          return WebExtensionBadgeRequest.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 133:
          return WebExtensionBadge.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 134:
          return WebExtensionActionPresentation.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 135:
          return WebExtensionInfo.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 136:
          return WebExtensionRuntimeStatus.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 137:
          return WebExtensionWorkspaceSnapshot.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 138:
          return WebExtensionWorkspaceDelta.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 139:
          return WebExtensionWindowSnapshot.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 140:
          return WebExtensionTabSnapshot.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 141:
          return WebExtensionTabMetaUpdate.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 142:
          return WebExtensionTabAttachment.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 143:
          return WebExtensionPopupAttachment.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 144:
          return WebExtensionActionPopupRequest.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 145:
          return WebExtensionBadgeChange.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 146:
          return WebExtensionUpdateTabRequest.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 147:
          return WebExtensionRemoveTabsRequest.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 148:
          return WebExtensionCreateTabRequest.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 149:
          return WebExtensionCreateTabResult.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 150:
          return WebExtensionTabResult.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 151:
          return WebExtensionPermissionRequest.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 152:
          return WebExtensionPendingUpdate.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 153:
          return WebExtensionContextMenuItem.fromList((ArrayList<Object>) readValue(buffer));
        case (byte) 154:
          return WebExtensionContextMenuClickData.fromList((ArrayList<Object>) readValue(buffer));
        default:
          // Any other tag is one of the standard codec's own types, such as lists, strings and
          // numbers.
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    public void writeValue(@NonNull ByteArrayOutputStream stream, Object value) {
      // The checks follow the order of the tags, and every type here is either an enum or a final
      // class, so no value can match two branches.
      if (value instanceof WebExtensionCapability) {
        stream.write(129);
        // The index is widened to long so that the wire value is a 64-bit integer, which
        // readValueOfType casts back to Long.
        writeValue(stream, (long) ((WebExtensionCapability) value).index);
      } else if (value instanceof WebExtensionDataBackend) {
        stream.write(130);
        writeValue(stream, (long) ((WebExtensionDataBackend) value).index);
      } else if (value instanceof EngineViewHandle) {
        stream.write(131);
        // Writing the list goes through the standard codec, which calls back into this method for
        // each element, so nested data classes and enums get their own tags.
        writeValue(stream, ((EngineViewHandle) value).toList());
      } else if (value instanceof WebExtensionBadgeRequest) {
        stream.write(132);
        writeValue(stream, ((WebExtensionBadgeRequest) value).toList());
      } else if (value instanceof WebExtensionBadge) {
        stream.write(133);
        writeValue(stream, ((WebExtensionBadge) value).toList());
      } else if (value instanceof WebExtensionActionPresentation) {
        stream.write(134);
        writeValue(stream, ((WebExtensionActionPresentation) value).toList());
      } else if (value instanceof WebExtensionInfo) {
        stream.write(135);
        writeValue(stream, ((WebExtensionInfo) value).toList());
      } else if (value instanceof WebExtensionRuntimeStatus) {
        stream.write(136);
        writeValue(stream, ((WebExtensionRuntimeStatus) value).toList());
      } else if (value instanceof WebExtensionWorkspaceSnapshot) {
        stream.write(137);
        writeValue(stream, ((WebExtensionWorkspaceSnapshot) value).toList());
      } else if (value instanceof WebExtensionWorkspaceDelta) {
        stream.write(138);
        writeValue(stream, ((WebExtensionWorkspaceDelta) value).toList());
      } else if (value instanceof WebExtensionWindowSnapshot) {
        stream.write(139);
        writeValue(stream, ((WebExtensionWindowSnapshot) value).toList());
      } else if (value instanceof WebExtensionTabSnapshot) {
        stream.write(140);
        writeValue(stream, ((WebExtensionTabSnapshot) value).toList());
      } else if (value instanceof WebExtensionTabMetaUpdate) {
        stream.write(141);
        writeValue(stream, ((WebExtensionTabMetaUpdate) value).toList());
      } else if (value instanceof WebExtensionTabAttachment) {
        stream.write(142);
        writeValue(stream, ((WebExtensionTabAttachment) value).toList());
      } else if (value instanceof WebExtensionPopupAttachment) {
        stream.write(143);
        writeValue(stream, ((WebExtensionPopupAttachment) value).toList());
      } else if (value instanceof WebExtensionActionPopupRequest) {
        stream.write(144);
        writeValue(stream, ((WebExtensionActionPopupRequest) value).toList());
      } else if (value instanceof WebExtensionBadgeChange) {
        stream.write(145);
        writeValue(stream, ((WebExtensionBadgeChange) value).toList());
      } else if (value instanceof WebExtensionUpdateTabRequest) {
        stream.write(146);
        writeValue(stream, ((WebExtensionUpdateTabRequest) value).toList());
      } else if (value instanceof WebExtensionRemoveTabsRequest) {
        stream.write(147);
        writeValue(stream, ((WebExtensionRemoveTabsRequest) value).toList());
      } else if (value instanceof WebExtensionCreateTabRequest) {
        stream.write(148);
        writeValue(stream, ((WebExtensionCreateTabRequest) value).toList());
      } else if (value instanceof WebExtensionCreateTabResult) {
        stream.write(149);
        writeValue(stream, ((WebExtensionCreateTabResult) value).toList());
      } else if (value instanceof WebExtensionTabResult) {
        stream.write(150);
        writeValue(stream, ((WebExtensionTabResult) value).toList());
      } else if (value instanceof WebExtensionPermissionRequest) {
        stream.write(151);
        writeValue(stream, ((WebExtensionPermissionRequest) value).toList());
      } else if (value instanceof WebExtensionPendingUpdate) {
        stream.write(152);
        writeValue(stream, ((WebExtensionPendingUpdate) value).toList());
      } else if (value instanceof WebExtensionContextMenuItem) {
        stream.write(153);
        writeValue(stream, ((WebExtensionContextMenuItem) value).toList());
      } else if (value instanceof WebExtensionContextMenuClickData) {
        stream.write(154);
        writeValue(stream, ((WebExtensionContextMenuClickData) value).toList());
      } else {
        // Everything else, including null and lists or maps of plain values, is written by the
        // standard codec.
        super.writeValue(stream, value);
      }
    }
  }

  /** Callback for a non-null result value. */
  public interface Result<T> {
    /**
     * success takes a non-null value; decodeReply turns a null value from Dart into a null-error
     * instead of calling success.
     */
    void success(@NonNull T result);

    void error(@NonNull Throwable error);
  }

  /** Callback for a nullable result value. */
  public interface NullableResult<T> {
    /**
     * Used for answers that may be null, such as installFromFile's WebExtensionInfo.
     */
    void success(@Nullable T result);

    void error(@NonNull Throwable error);
  }

  /** Callback for a call without a result value. */
  public interface VoidResult {
    /**
     * Used where only completion or failure matters; decodeVoidReply ignores any value in the
     * reply.
     */
    void success();

    void error(@NonNull Throwable error);
  }

  // The host side of every API: [value] on success, wrapError's three elements on error.
  private static final class ReplyResult<T> implements Result<T>, NullableResult<T>, VoidResult {
    /**
     * One class serves all three callback shapes, so each asynchronous dispatch method wraps the
     * messenger's reply in a new ReplyResult.
     */
    private final Reply<Object> reply;

    ReplyResult(@NonNull Reply<Object> reply) {
      this.reply = reply;
    }

    @Override
    public void success(@Nullable T result) {
      // Example: success(info) sends [info] and success(null) sends [null]; a one-element list is
      // what marks a reply as a success.
      reply.reply(new ArrayList<>(Collections.singletonList(result)));
    }

    @Override
    public void success() {
      // Delegates with null, so a void success is sent as [null].
      success(null);
    }

    @Override
    public void error(@NonNull Throwable error) {
      // The reply may be sent only once, so an implementation calls success or error exactly one
      // time for each call.
      reply.reply(wrapError(error));
    }
  }

  // A synchronous host method: what it returns, or what it throws, is the reply.
  private static void replyValue(@NonNull Reply<Object> reply, @NonNull Supplier<Object> call) {
    // The value is computed inside the try and the reply is sent after it, so a failure while
    // sending the reply is not turned into a second reply.
    Object value;
    try {
      value = call.get();
    } catch (Throwable exception) {
      reply.reply(wrapError(exception));
      // Returning here keeps the success reply below from also being sent.
      return;
    }
    reply.reply(new ArrayList<>(Collections.singletonList(value)));
  }

  /**
   * Runs call and replies [null] when it returns, or wrapError's list when it throws.
   */
  private static void replyVoid(@NonNull Reply<Object> reply, @NonNull Runnable call) {
    replyValue(
        reply,
        () -> {
          call.run();
          return null;
        });
  }

  @NonNull
  private static String channelName(
      @NonNull String apiName, @NonNull String method, @NonNull String messageChannelSuffix) {
    // Example: ("WebExtensionActionApi", "getBadge", "") gives
    // dev.flutter.pigeon.zalnezo_webview.WebExtensionActionApi.getBadge; with suffix "2" the name
    // ends in .getBadge.2, so the same API can be bound more than once on one messenger.
    return CHANNEL_PREFIX
        + apiName
        + "."
        + method
        + (messageChannelSuffix.isEmpty() ? "" : "." + messageChannelSuffix);
  }

  // Sets the handler of each method's channel; kind is the method's position in methods. Null
  // handlers clear them.
  private static void setUpChannels(
      @NonNull BinaryMessenger binaryMessenger,
      @NonNull String messageChannelSuffix,
      @NonNull String apiName,
      @NonNull String[] methods,
      @Nullable IntFunction<BasicMessageChannel.MessageHandler<Object>> handlers) {
    // kind is the index into methods, and the handler factory receives that same index, so
    // reordering the names changes which method each consumer kind answers.
    for (int kind = 0; kind < methods.length; kind++) {
      // A new channel object is built each time; the handler is registered with the messenger
      // under the channel name, so the object does not need to be kept.
      new BasicMessageChannel<>(
              binaryMessenger,
              channelName(apiName, methods[kind], messageChannelSuffix),
              PigeonCodec.INSTANCE)
          .setMessageHandler(handlers == null ? null : handlers.apply(kind));
    }
  }

  // A Dart reply's error: Dart's own [code, message, details], or a connection error for a reply
  // that is not a list. Null for a reply that carries a value.
  @Nullable
  private static FlutterError replyError(
      @NonNull String channelName, @Nullable Object channelReply) {
    // A reply that is not a list, null included, means that no Dart handler answered on this
    // channel.
    if (!(channelReply instanceof List)) {
      return createConnectionError(channelName);
    }
    List<Object> listReply = (List<Object>) channelReply;
    // More than one element marks Dart's error triple; a one-element list is a value and gives
    // null. Example: ["denied", "no", null] becomes FlutterError("denied", "no", null).
    return listReply.size() > 1
        ? new FlutterError((String) listReply.get(0), (String) listReply.get(1), listReply.get(2))
        : null;
  }

  private static <T> void decodeReply(
      @NonNull Result<T> result, @NonNull String channelName, @Nullable Object channelReply) {
    // Three outcomes: a channel or Dart error, a null value where a non-null one is required, or
    // the value cast to T.
    FlutterError error = replyError(channelName, channelReply);
    if (error != null) {
      result.error(error);
    } else if (((List<Object>) channelReply).get(0) == null) {
      // Example: a requestPermission reply of [null] reaches error with the code null-error, and
      // success is not called.
      result.error(
          new FlutterError(
              "null-error", "Flutter api returned null value for non-null return value.", ""));
    } else {
      // The cast is unchecked; a value of another type fails only where the caller uses it.
      result.success((T) ((List<Object>) channelReply).get(0));
    }
  }

  private static void decodeVoidReply(
      @NonNull VoidResult result, @NonNull String channelName, @Nullable Object channelReply) {
    // Any reply that is a list and not an error counts as a success, whatever its single element
    // holds.
    FlutterError error = replyError(channelName, channelReply);
    if (error != null) {
      result.error(error);
    } else {
      result.success();
    }
  }

  /** Host API: the browser's windows and tabs, kept in step by Dart. Every call is synchronous. */
  public interface WebExtensionHostStateApi {
    /**
     * The dispatcher replies [null] once these methods return, or an error if they throw.
     */
    void syncWorkspaceSnapshot(@NonNull WebExtensionWorkspaceSnapshot snapshot);

    void applyWorkspaceDelta(@NonNull WebExtensionWorkspaceDelta delta);

    void attachTab(@NonNull WebExtensionTabAttachment attachment);

    void updateTabMeta(@NonNull WebExtensionTabMetaUpdate update);

    /**
     * The one-argument setUp uses an empty suffix, which gives the plain channel names.
     */
    static void setUp(
        @NonNull BinaryMessenger binaryMessenger, @Nullable WebExtensionHostStateApi api) {
      setUp(binaryMessenger, "", api);
    }

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String messageChannelSuffix,
        @Nullable WebExtensionHostStateApi api) {
      // A null api clears all four handlers; otherwise each channel gets a HostStateConsumer with
      // its index, from 0 for syncWorkspaceSnapshot to 3 for updateTabMeta.
      setUpChannels(
          binaryMessenger,
          messageChannelSuffix,
          "WebExtensionHostStateApi",
          new String[] {
            "syncWorkspaceSnapshot", "applyWorkspaceDelta", "attachTab", "updateTabMeta"
          },
          api == null ? null : kind -> new HostStateConsumer(api, kind));
    }

    static void dispatchSyncWorkspaceSnapshot(
        @NonNull WebExtensionHostStateApi api, Object message, @NonNull Reply<Object> reply) {
      // The message is Dart's argument list; position 0 holds the snapshot, which PigeonCodec has
      // already decoded.
      ArrayList<Object> args = (ArrayList<Object>) message;
      replyVoid(
          reply, () -> api.syncWorkspaceSnapshot((WebExtensionWorkspaceSnapshot) args.get(0)));
    }

    static void dispatchApplyWorkspaceDelta(
        @NonNull WebExtensionHostStateApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      replyVoid(reply, () -> api.applyWorkspaceDelta((WebExtensionWorkspaceDelta) args.get(0)));
    }

    static void dispatchAttachTab(
        @NonNull WebExtensionHostStateApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      replyVoid(reply, () -> api.attachTab((WebExtensionTabAttachment) args.get(0)));
    }

    static void dispatchUpdateTabMeta(
        @NonNull WebExtensionHostStateApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      replyVoid(reply, () -> api.updateTabMeta((WebExtensionTabMetaUpdate) args.get(0)));
    }
  }

  /** Host API: action popups that Dart asks for and shows. */
  public interface WebExtensionPopupHostApi {
    /**
     * Asynchronous: the implementation answers later through the VoidResult it is given.
     */
    void requestActionPopup(
        @NonNull WebExtensionActionPopupRequest request, @NonNull VoidResult result);

    void attachPopup(@NonNull WebExtensionPopupAttachment attachment, @NonNull VoidResult result);

    void detachPopup(@NonNull EngineViewHandle handle, @NonNull VoidResult result);

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger, @Nullable WebExtensionPopupHostApi api) {
      setUp(binaryMessenger, "", api);
    }

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String messageChannelSuffix,
        @Nullable WebExtensionPopupHostApi api) {
      // Kinds 0 to 2 follow the order requestActionPopup, attachPopup, detachPopup.
      setUpChannels(
          binaryMessenger,
          messageChannelSuffix,
          "WebExtensionPopupHostApi",
          new String[] {"requestActionPopup", "attachPopup", "detachPopup"},
          api == null ? null : kind -> new PopupHostConsumer(api, kind));
    }

    static void dispatchRequestActionPopup(
        @NonNull WebExtensionPopupHostApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      // The ReplyResult carries the reply onward, so this method may return before the call is
      // answered.
      api.requestActionPopup(
          (WebExtensionActionPopupRequest) args.get(0), new ReplyResult<Void>(reply));
    }

    static void dispatchAttachPopup(
        @NonNull WebExtensionPopupHostApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      api.attachPopup((WebExtensionPopupAttachment) args.get(0), new ReplyResult<Void>(reply));
    }

    static void dispatchDetachPopup(
        @NonNull WebExtensionPopupHostApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      api.detachPopup((EngineViewHandle) args.get(0), new ReplyResult<Void>(reply));
    }
  }

  /** Host API: installing, listing and switching extensions. */
  public interface WebExtensionManagementApi {
    /**
     * getStatus and listExtensions take no arguments, and their dispatchers ignore the message.
     */
    void getStatus(@NonNull Result<WebExtensionRuntimeStatus> result);

    void listExtensions(@NonNull Result<List<WebExtensionInfo>> result);

    /**
     * A null WebExtensionInfo is a valid answer here, which is why it takes a NullableResult.
     */
    void installFromFile(@NonNull String path, @NonNull NullableResult<WebExtensionInfo> result);

    void setEnabled(
        @NonNull String extensionId, @NonNull Boolean enabled, @NonNull VoidResult result);

    void setAllowedInPrivateBrowsing(
        @NonNull String extensionId, @NonNull Boolean allowed, @NonNull VoidResult result);

    void uninstall(@NonNull String extensionId, @NonNull VoidResult result);

    void stageUpdateFromFile(
        @NonNull String extensionId,
        @NonNull String path,
        @NonNull NullableResult<WebExtensionPendingUpdate> result);

    void applyPendingUpdate(
        @NonNull String extensionId, @NonNull Result<WebExtensionInfo> result);

    /**
     * The only synchronous method of this API: its Boolean is returned directly and sent by
     * replyValue.
     */
    @NonNull
    Boolean requiresWebViewReplacement(
        @Nullable String currentCookieStoreId, @Nullable String targetCookieStoreId);

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger, @Nullable WebExtensionManagementApi api) {
      setUp(binaryMessenger, "", api);
    }

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String messageChannelSuffix,
        @Nullable WebExtensionManagementApi api) {
      // Kinds 0 to 8 follow the order of the names below, from getStatus to
      // requiresWebViewReplacement.
      setUpChannels(
          binaryMessenger,
          messageChannelSuffix,
          "WebExtensionManagementApi",
          new String[] {
            "getStatus",
            "listExtensions",
            "installFromFile",
            "setEnabled",
            "setAllowedInPrivateBrowsing",
            "uninstall",
            "stageUpdateFromFile",
            "applyPendingUpdate",
            "requiresWebViewReplacement"
          },
          api == null ? null : kind -> new ManagementConsumer(api, kind));
    }

    static void dispatchGetStatus(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      // A new ReplyResult per call, so each answer goes to the reply of the call that asked for
      // it.
      api.getStatus(new ReplyResult<>(reply));
    }

    static void dispatchListExtensions(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      api.listExtensions(new ReplyResult<>(reply));
    }

    static void dispatchInstallFromFile(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      api.installFromFile((String) args.get(0), new ReplyResult<>(reply));
    }

    static void dispatchSetEnabled(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      // Positions: 0 the extension id, 1 the Boolean flag.
      api.setEnabled((String) args.get(0), (Boolean) args.get(1), new ReplyResult<Void>(reply));
    }

    static void dispatchSetAllowedInPrivateBrowsing(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      api.setAllowedInPrivateBrowsing(
          (String) args.get(0), (Boolean) args.get(1), new ReplyResult<Void>(reply));
    }

    static void dispatchUninstall(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      api.uninstall((String) args.get(0), new ReplyResult<Void>(reply));
    }

    static void dispatchStageUpdateFromFile(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      // Both arguments are strings: the extension id at 0 and the file path at 1.
      api.stageUpdateFromFile((String) args.get(0), (String) args.get(1), new ReplyResult<>(reply));
    }

    static void dispatchApplyPendingUpdate(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      api.applyPendingUpdate((String) args.get(0), new ReplyResult<>(reply));
    }

    static void dispatchRequiresWebViewReplacement(
        @NonNull WebExtensionManagementApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      // A thrown exception becomes the error reply, and the returned Boolean is sent as a
      // one-element list.
      replyValue(
          reply, () -> api.requiresWebViewReplacement((String) args.get(0), (String) args.get(1)));
    }
  }

  /** Host API: extension context menus. Every call is synchronous. */
  public interface WebExtensionContextMenuApi {
    /**
     * Every method of this API is answered through replyValue or replyVoid, so each answer is
     * ready when the dispatcher ends.
     */
    @NonNull
    Boolean presentActionContextMenu(@NonNull WebExtensionActionPopupRequest request);

    @NonNull
    Boolean presentTabContextMenu(@NonNull String browserTabId);

    /**
     * nativeTargets arrive as a list of strings at position 0 of the message.
     */
    @NonNull
    List<WebExtensionContextMenuItem> listContextMenuItems(@NonNull List<String> nativeTargets);

    void clickContextMenuItem(
        @NonNull String extensionId,
        @NonNull String itemId,
        @NonNull WebExtensionContextMenuClickData clickData);

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger, @Nullable WebExtensionContextMenuApi api) {
      setUp(binaryMessenger, "", api);
    }

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String messageChannelSuffix,
        @Nullable WebExtensionContextMenuApi api) {
      // Kinds 0 to 3, from presentActionContextMenu to clickContextMenuItem.
      setUpChannels(
          binaryMessenger,
          messageChannelSuffix,
          "WebExtensionContextMenuApi",
          new String[] {
            "presentActionContextMenu",
            "presentTabContextMenu",
            "listContextMenuItems",
            "clickContextMenuItem"
          },
          api == null ? null : kind -> new ContextMenuConsumer(api, kind));
    }

    static void dispatchPresentActionContextMenu(
        @NonNull WebExtensionContextMenuApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      replyValue(
          reply, () -> api.presentActionContextMenu((WebExtensionActionPopupRequest) args.get(0)));
    }

    static void dispatchPresentTabContextMenu(
        @NonNull WebExtensionContextMenuApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      replyValue(reply, () -> api.presentTabContextMenu((String) args.get(0)));
    }

    static void dispatchListContextMenuItems(
        @NonNull WebExtensionContextMenuApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      replyValue(reply, () -> api.listContextMenuItems((List<String>) args.get(0)));
    }

    static void dispatchClickContextMenuItem(
        @NonNull WebExtensionContextMenuApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      // Three arguments in order: extension id, item id, click data.
      replyVoid(
          reply,
          () ->
              api.clickContextMenuItem(
                  (String) args.get(0),
                  (String) args.get(1),
                  (WebExtensionContextMenuClickData) args.get(2)));
    }
  }

  /** Host API: an extension action's badge and presentation in a tab. */
  public interface WebExtensionActionApi {
    /**
     * Both calls take the same request type and answer asynchronously through a Result, which
     * needs a non-null value.
     */
    void getBadge(
        @NonNull WebExtensionBadgeRequest request, @NonNull Result<WebExtensionBadge> result);

    void getPresentation(
        @NonNull WebExtensionBadgeRequest request,
        @NonNull Result<WebExtensionActionPresentation> result);

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger, @Nullable WebExtensionActionApi api) {
      setUp(binaryMessenger, "", api);
    }

    static void setUp(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String messageChannelSuffix,
        @Nullable WebExtensionActionApi api) {
      // Kind 0 is getBadge and kind 1 is getPresentation for WebExtensionActionConsumer.
      setUpChannels(
          binaryMessenger,
          messageChannelSuffix,
          "WebExtensionActionApi",
          new String[] {"getBadge", "getPresentation"},
          api == null ? null : kind -> new WebExtensionActionConsumer(api, kind));
    }

    static void onGetBadgeMessage(
        @NonNull WebExtensionActionApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      api.getBadge((WebExtensionBadgeRequest) args.get(0), new ReplyResult<>(reply));
    }

    static void onGetPresentationMessage(
        @NonNull WebExtensionActionApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      api.getPresentation((WebExtensionBadgeRequest) args.get(0), new ReplyResult<>(reply));
    }
  }

  /**
   * Host API that only PigeonHandlerListener's kind 1 names; nothing sets it up or implements it,
   * so its one argument keeps the type that arrives.
   */
  public interface WebExtensionDownloadStateApi {
    /**
     * The argument is passed on as decoded, without a cast.
     */
    void syncDownloads(@Nullable Object downloads);

    static void onSyncDownloadsMessage(
        @NonNull WebExtensionDownloadStateApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      // Replies [null] when syncDownloads returns, or wrapError's list when it throws.
      replyVoid(reply, () -> api.syncDownloads(args.get(0)));
    }
  }

  /**
   * Host API that only PigeonHandlerListener's kind 2 names; nothing sets it up or implements it,
   * so its one argument keeps the type that arrives.
   */
  public interface WebExtensionTabStateApi {
    void updateReaderState(@Nullable Object state);

    static void onUpdateReaderStateMessage(
        @NonNull WebExtensionTabStateApi api, Object message, @NonNull Reply<Object> reply) {
      ArrayList<Object> args = (ArrayList<Object>) message;
      // The same pattern: position 0 goes to updateReaderState unchanged.
      replyVoid(reply, () -> api.updateReaderState(args.get(0)));
    }
  }

  // A Flutter API's channels; each call sends [argument] and hands Dart's reply to the reply
  // handler made for the channel's name.
  abstract static class FlutterApi {
    /**
     * Fixed at construction; every send builds its channel name from these three.
     */
    private final @NonNull BinaryMessenger binaryMessenger;
    private final @NonNull String apiName;
    private final @NonNull String messageChannelSuffix;

    FlutterApi(
        @NonNull BinaryMessenger binaryMessenger,
        @NonNull String apiName,
        @NonNull String messageChannelSuffix) {
      this.binaryMessenger = binaryMessenger;
      this.apiName = apiName;
      this.messageChannelSuffix = messageChannelSuffix;
    }

    /**
     * replyHandler receives the channel name, so a connection error can say which channel failed.
     */
    void send(
        @NonNull String method,
        @NonNull Object argument,
        @NonNull Function<String, Reply<Object>> replyHandler) {
      String channelName = channelName(apiName, method, messageChannelSuffix);
      // The argument travels as a one-element list, the same shape that the host dispatch methods
      // read with args.get(0).
      new BasicMessageChannel<>(binaryMessenger, channelName, PigeonCodec.INSTANCE)
          .send(
              new ArrayList<>(Collections.singletonList(argument)),
              replyHandler.apply(channelName));
    }
  }

  /** Flutter API: tabs that extensions open, change and close in the Dart workspace. */
  public static final class WebExtensionWorkspaceApi extends FlutterApi {
    public WebExtensionWorkspaceApi(@NonNull BinaryMessenger argBinaryMessenger) {
      // An empty suffix gives the plain channel names.
      this(argBinaryMessenger, "");
    }

    public WebExtensionWorkspaceApi(
        @NonNull BinaryMessenger argBinaryMessenger, @NonNull String messageChannelSuffix) {
      super(argBinaryMessenger, "WebExtensionWorkspaceApi", messageChannelSuffix);
    }

    public void createTab(
        @NonNull WebExtensionCreateTabRequest requestArg,
        @NonNull Result<WebExtensionCreateTabResult> result) {
      // The last number is the consumer's kind; kinds are counted separately in ResultConsumer and
      // VoidResultConsumer, so 5 here and 5 in removeTabs are unrelated.
      send("createTab", requestArg, channelName -> new ResultConsumer(result, channelName, 5));
    }

    public void updateTab(
        @NonNull WebExtensionUpdateTabRequest requestArg,
        @NonNull Result<WebExtensionTabResult> result) {
      send("updateTab", requestArg, channelName -> new ResultConsumer(result, channelName, 3));
    }

    public void removeTabs(
        @NonNull WebExtensionRemoveTabsRequest requestArg, @NonNull VoidResult result) {
      send("removeTabs", requestArg, channelName -> new VoidResultConsumer(result, channelName, 5));
    }

    static void onCreateTabReply(
        @NonNull Result<WebExtensionCreateTabResult> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      // A reply of [null] fails with null-error, because a created tab needs a non-null result.
      decodeReply(result, channelName, channelReply);
    }

    static void onUpdateTabReply(
        @NonNull Result<WebExtensionTabResult> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      decodeReply(result, channelName, channelReply);
    }

    static void onRemoveTabsReply(
        @NonNull VoidResult result, @NonNull String channelName, @Nullable Object channelReply) {
      // Succeeds on any reply that is not an error, [null] included.
      decodeVoidReply(result, channelName, channelReply);
    }

    // The reply handlers below are named by ResultConsumer and VoidResultConsumer for calls that
    // this plug-in does not make.
    static void onExecuteBookmarksReply(
        @NonNull Result<Object> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      // Decodes the same way as the handlers above: channel and Dart errors fail, a null value
      // fails, and anything else is passed on unchecked.
      decodeReply(result, channelName, channelReply);
    }

    static void onExecuteDownloadReply(
        @NonNull Result<Object> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      decodeReply(result, channelName, channelReply);
    }

    static void onSetWindowStateReply(
        @NonNull Result<Object> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      decodeReply(result, channelName, channelReply);
    }

    static void onGetReaderScriptReply(
        @NonNull Result<Object> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      decodeReply(result, channelName, channelReply);
    }

    static void onCreateWindowReply(
        @NonNull Result<Object> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      decodeReply(result, channelName, channelReply);
    }

    static void onSetReaderModeReply(
        @NonNull Result<Object> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      decodeReply(result, channelName, channelReply);
    }

    static void onMoveTabsReply(
        @NonNull VoidResult result, @NonNull String channelName, @Nullable Object channelReply) {
      decodeVoidReply(result, channelName, channelReply);
    }

    static void onWindowOperationReply(
        @NonNull VoidResult result, @NonNull String channelName, @Nullable Object channelReply) {
      decodeVoidReply(result, channelName, channelReply);
    }
  }

  /** Flutter API: shows an action popup in the view that the plug-in set aside for it. */
  public static final class WebExtensionPopupApi extends FlutterApi {
    public WebExtensionPopupApi(@NonNull BinaryMessenger argBinaryMessenger) {
      this(argBinaryMessenger, "");
    }

    public WebExtensionPopupApi(
        @NonNull BinaryMessenger argBinaryMessenger, @NonNull String messageChannelSuffix) {
      // These channels are named under WebExtensionPopupApi, apart from the channels of
      // WebExtensionPopupHostApi.
      super(argBinaryMessenger, "WebExtensionPopupApi", messageChannelSuffix);
    }

    public void presentActionPopup(
        @NonNull WebExtensionActionPopupRequest requestArg, @NonNull VoidResult result) {
      // Sends the request, with its preallocatedHandle, as the only argument.
      send(
          "presentActionPopup",
          requestArg,
          channelName -> new VoidResultConsumer(result, channelName, 3));
    }

    static void handlePresentActionPopupReply(
        @NonNull VoidResult result, @NonNull String channelName, @Nullable Object channelReply) {
      // A void reply: only a connection error or a Dart error fails the callback.
      decodeVoidReply(result, channelName, channelReply);
    }

    // Named by VoidResultConsumer for a call that this plug-in does not make.
    static void handleDismissActionPopupReply(
        @NonNull VoidResult result, @NonNull String channelName, @Nullable Object channelReply) {
      // Decodes exactly like handlePresentActionPopupReply.
      decodeVoidReply(result, channelName, channelReply);
    }
  }

  /** Flutter API: asks the user whether an extension gets the permissions it asks for. */
  public static final class WebExtensionPermissionApi extends FlutterApi {
    public WebExtensionPermissionApi(@NonNull BinaryMessenger argBinaryMessenger) {
      this(argBinaryMessenger, "");
    }

    public WebExtensionPermissionApi(
        @NonNull BinaryMessenger argBinaryMessenger, @NonNull String messageChannelSuffix) {
      super(argBinaryMessenger, "WebExtensionPermissionApi", messageChannelSuffix);
    }

    public void requestPermission(
        @NonNull WebExtensionPermissionRequest requestArg, @NonNull Result<Boolean> result) {
      // Dart's answer must be a non-null Boolean; [null] becomes a null-error through decodeReply.
      send(
          "requestPermission",
          requestArg,
          channelName -> new ResultConsumer(result, channelName, 0));
    }

    static void handleRequestPermissionReply(
        @NonNull Result<Boolean> result,
        @NonNull String channelName,
        @Nullable Object channelReply) {
      decodeReply(result, channelName, channelReply);
    }
  }

  /** Flutter API: tells Dart that an extension's action or badge changed. */
  public static final class WebExtensionActionUpdatesApi extends FlutterApi {
    public WebExtensionActionUpdatesApi(@NonNull BinaryMessenger argBinaryMessenger) {
      this(argBinaryMessenger, "");
    }

    public WebExtensionActionUpdatesApi(
        @NonNull BinaryMessenger argBinaryMessenger, @NonNull String messageChannelSuffix) {
      super(argBinaryMessenger, "WebExtensionActionUpdatesApi", messageChannelSuffix);
    }

    public void changed(@NonNull WebExtensionBadgeChange changeArg, @NonNull VoidResult result) {
      // The change goes out as the only argument, and the VoidResult hears only whether Dart
      // accepted it.
      send("changed", changeArg, channelName -> new VoidResultConsumer(result, channelName, 0));
    }

    static void onChangedReply(
        @NonNull VoidResult result, @NonNull String channelName, @Nullable Object channelReply) {
      decodeVoidReply(result, channelName, channelReply);
    }
  }

  /** Only its reply handler is named, by VoidResultConsumer; this plug-in sends it nothing. */
  public static final class WebExtensionExecutionUpdatesApi {
    /**
     * The private constructor means the class is never instantiated; only its static handler is
     * used.
     */
    private WebExtensionExecutionUpdatesApi() {}

    static void onChangedReply(
        @NonNull VoidResult result, @NonNull String channelName, @Nullable Object channelReply) {
      decodeVoidReply(result, channelName, channelReply);
    }
  }
}
