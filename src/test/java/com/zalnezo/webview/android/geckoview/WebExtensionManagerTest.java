/*
 * Exercises the web-extension host APIs end to end through Pigeon messages on a launched
 * MainActivity engine. Each call sends its arguments as a list and waits up to 5 s for the reply:
 * a value comes back as a one-element list and an error as a three-element list, which value and
 * errorCode assert. xpi writes a small extension archive with a manifest and a PNG icon, and
 * installed reads the runtime's installed extensions. The tests walk through install, listing,
 * toggling, badges and removal; then failure paths; then tab attachment, workspace snapshots and
 * deltas, and an action popup opened in a new web view.
 */
package com.zalnezo.webview.android.geckoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.EngineViewHandle;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.WebExtensionActionPopupRequest;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.WebExtensionInfo;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.WebExtensionRuntimeStatus;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.WebExtensionTabAttachment;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.WebExtensionTabMetaUpdate;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.WebExtensionWindowSnapshot;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.WebExtensionWorkspaceDelta;
import com.zalnezo.webview.android.geckoview.WebExtensionWorkspace.WebExtensionWorkspaceSnapshot;
import com.zalnezo.webview.android.geckoview.webview.ZalnezoWebViewManager;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.zalnezo.browser.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebExtensionManagerTest {
    /**
     * Channel prefix shared by every API name the tests send or answer.
     */
    private static final String API = "dev.flutter.pigeon.zalnezo_webview.";
    private static final String ID = "badger@example.test";

    private ActivityController<MainActivity> main;
    private FlutterEngineWrapper engine;

    @Before
    public void launch() {
        main = PluginLaunch.launch();
        engine = FlutterEngineWrapper.latest;
        // Dart grants install prompts and shows popups.
        engine.dart.answers.put(API + "WebExtensionPermissionApi.requestPermission", List.of(true));
        engine.dart.answers.put(API + "WebExtensionPopupApi.presentActionPopup", Collections.singletonList(null));
    }

    @After
    public void close() {
        main.destroy();
    }

    /** Dart's call; the reply is [value], or [code, message, details] for an error. */
    private List<?> call(String apiMethod, Object... args) {
        // With no arguments the message is null rather than an empty list.
        Object message = args.length == 0 ? null : new ArrayList<>(Arrays.asList(args));
        return (List<?>) engine.dart.send(API + apiMethod, message).await(5000).value;
    }

    private Object value(String apiMethod, Object... args) {
        List<?> reply = call(apiMethod, args);
        // The reply text is the assertion message, so a failure shows the error reply that came
        // back.
        assertEquals(String.valueOf(reply), 1, reply.size());
        return reply.get(0);
    }

    private Object errorCode(String apiMethod, Object... args) {
        List<?> reply = call(apiMethod, args);
        // Three elements mean an error of code, message and details, and only the code is
        // returned.
        assertEquals(String.valueOf(reply), 3, reply.size());
        return reply.get(0);
    }

    private String xpi() throws IOException {
        // Written to the activity's cache directory, and each call overwrites the same file.
        File file = new File(main.get().getCacheDir(), "badger.xpi");
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest gives a name, version 1.2, the tabs permission, a 48 px icon, a browser
            // action with a title and a popup, and the Gecko id the tests look up.
            zip.write(("{\"name\":\"Badger\",\"version\":\"1.2\",\"permissions\":[\"tabs\"],"
                    + "\"icons\":{\"48\":\"icon.png\"},\"browser_action\":{\"default_title\":\"Badge\","
                    + "\"default_popup\":\"popup.html\"},\"browser_specific_settings\":{\"gecko\":{\"id\":\""
                    + ID + "\"}}}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("icon.png"));
            // The 4x4 blue bitmap is stored as a PNG, whose signature bytes the install test
            // checks.
            icon.compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        return file.getPath();
    }

    private static List<WebExtension> installed() {
        List<WebExtension> list = new ArrayList<>();
        // accept fills list when the result completes, so the looper is idled before the list is
        // returned.
        ZalnezoWebViewManager.geckoRuntime.getWebExtensionController().list().accept(list::addAll);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static EngineViewHandle handle(long viewId) {
        // Every handle has document epoch 0, so only the view id differs between them.
        return new EngineViewHandle.Builder().setViewId(viewId).setDocumentEpoch(0L).build();
    }

    private static WebExtensionWindowSnapshot window(String activeTabId) {
        // Two tabs, t1 and t2, with only their ids set, in window w1 whose active tab is the given
        // id.
        List<Object> tabs = List.of(
                WebExtensionWorkspace.WebExtensionTabSnapshot.fromList(new ArrayList<>(Arrays.asList("t1", null, null, null))),
                WebExtensionWorkspace.WebExtensionTabSnapshot.fromList(new ArrayList<>(Arrays.asList("t2", null, null, null))));
        return WebExtensionWindowSnapshot.fromList(new ArrayList<>(Arrays.asList("w1", tabs, activeTabId)));
    }

    @Test
    public void managementApiInstallsListsSwitchesAndRemovesAnExtension() throws Exception {
        // Status fields are read by position: index 1 is the engine name, index 3 is a list of
        // seven entries, and index 4 lists the accepted package types.
        List<Object> status = ((WebExtensionRuntimeStatus) value("WebExtensionManagementApi.getStatus")).toList();
        assertEquals("geckoview", status.get(1));
        assertEquals(7, ((List<?>) status.get(3)).size());
        assertEquals(List.of("xpi"), status.get(4));

        // Installing from the file path answers the extension's info, which is read back by
        // position.
        List<Object> info = ((WebExtensionInfo) value("WebExtensionManagementApi.installFromFile", xpi())).toList();
        assertEquals(Arrays.asList(ID, "Badger", "1.2"), info.subList(0, 3));
        // Index 4 holds the popup URL, resolved so that it ends with the manifest's popup path.
        assertTrue(((String) info.get(4)).endsWith("/popup.html"));
        assertEquals(List.of("tabs"), info.get(8));
        // Index 10 holds the icon bytes, and their first four are checked against the PNG
        // signature.
        byte[] png = (byte[]) info.get(10);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        List<?> listed = (List<?>) value("WebExtensionManagementApi.listExtensions");
        assertEquals(ID, ((WebExtensionInfo) listed.get(0)).toList().get(0));

        assertEquals(null, value("WebExtensionManagementApi.setEnabled", ID, false));
        assertEquals(null, value("WebExtensionManagementApi.setAllowedInPrivateBrowsing", ID, true));
        // Each installed() call re-reads the runtime, so these checks see the state after both
        // setters.
        assertFalse(installed().get(0).metaData.enabled);
        assertTrue(installed().get(0).metaData.allowedInPrivateBrowsing);
        List<Object> switched = ((WebExtensionInfo) ((List<?>) value("WebExtensionManagementApi.listExtensions")).get(0)).toList();
        // In the info list, index 6 is the enabled flag and index 7 is the private-browsing flag.
        assertEquals(Arrays.asList(false, true), switched.subList(6, 8));

        // The action's default title and an empty badge, globally and for a tab it doesn't know.
        Object request = WebExtensionWorkspace.WebExtensionBadgeRequest.fromList(new ArrayList<>(Arrays.asList(ID, "t9")));
        assertEquals(Arrays.asList("", null, null),
                ((WebExtensionWorkspace.WebExtensionBadge) value("WebExtensionActionApi.getBadge", request)).toList());
        // Index 0 of the presentation is the title, which comes from default_title.
        assertEquals("Badge", ((WebExtensionWorkspace.WebExtensionActionPresentation)
                value("WebExtensionActionApi.getPresentation", request)).toList().get(0));

        // Both update steps are answered unsupported_operation.
        assertEquals("unsupported_operation", errorCode("WebExtensionManagementApi.stageUpdateFromFile", ID, xpi()));
        assertEquals("unsupported_operation", errorCode("WebExtensionManagementApi.applyPendingUpdate", ID));
        assertEquals(null, value("WebExtensionManagementApi.uninstall", ID));
        // Uninstalling leaves both the runtime list and listExtensions empty.
        assertTrue(installed().isEmpty());
        assertEquals(List.of(), value("WebExtensionManagementApi.listExtensions"));
    }

    @Test
    public void failedInstallsAndUnknownExtensionsAnswerErrors() throws Exception {
        File notAnExtension = new File(main.get().getCacheDir(), "notes.txt");
        new FileOutputStream(notAnExtension).close();
        // An empty file is refused with some error code, and only the empty path's code is pinned.
        errorCode("WebExtensionManagementApi.installFromFile", notAnExtension.getPath());
        assertEquals("invalid_path", errorCode("WebExtensionManagementApi.installFromFile", ""));
        // Dart refusing the permission prompt cancels the install.
        engine.dart.answers.put(API + "WebExtensionPermissionApi.requestPermission", List.of(false));
        errorCode("WebExtensionManagementApi.installFromFile", xpi());
        // installed() confirms that the refused install left nothing behind.
        assertTrue(installed().isEmpty());
        // With nothing installed, the per-extension calls and the context-menu calls all answer
        // errors.
        errorCode("WebExtensionManagementApi.setEnabled", ID, true);
        errorCode("WebExtensionManagementApi.uninstall", ID);
        errorCode("WebExtensionContextMenuApi.listContextMenuItems", List.of("tab"));
        errorCode("WebExtensionContextMenuApi.presentTabContextMenu", "t1");
    }

    @Test
    public void workspaceTabsAttachAndAnActionPopupIsTakenByTheViewMadeForItsWindowId() throws Exception {
        value("WebExtensionManagementApi.installFromFile", xpi());
        String viewType = "com.zalnezo/zalnezo_webview_gecko";
        // Views 1 and 2 are the web views that the two tabs attach to.
        engine.platformViews.create(viewType, 1, Map.of());
        engine.platformViews.create(viewType, 2, Map.of());
        // A delta needs a snapshot first; a tab needs a web view.
        errorCode("WebExtensionHostStateApi.applyWorkspaceDelta", WebExtensionWorkspaceDelta.fromList(
                new ArrayList<>(Arrays.asList(List.of(), List.of(), List.of(), null))));
        // Handle 9 names no created view, so this attach is refused.
        errorCode("WebExtensionHostStateApi.attachTab",
                WebExtensionTabAttachment.fromList(new ArrayList<>(Arrays.asList("t1", handle(9)))));

        // t1 and t2 attach to views 1 and 2, the ids carried in their handles.
        value("WebExtensionHostStateApi.attachTab", WebExtensionTabAttachment.fromList(new ArrayList<>(Arrays.asList("t1", handle(1)))));
        value("WebExtensionHostStateApi.attachTab", WebExtensionTabAttachment.fromList(new ArrayList<>(Arrays.asList("t2", handle(2)))));
        // The snapshot's single window w1 has t1 active and is the focused window.
        value("WebExtensionHostStateApi.syncWorkspaceSnapshot",
                new WebExtensionWorkspaceSnapshot.Builder().setWindows(List.of(window("t1"))).setFocusedWindowId("w1").build());
        // Tab meta must name the view the tab was attached with: view 2 works for t2, and the
        // following call with view 1 is refused.
        value("WebExtensionHostStateApi.updateTabMeta", WebExtensionTabMetaUpdate.fromList(
                new ArrayList<>(Arrays.asList("t2", handle(2), "https://example.com/", "Example", false))));
        errorCode("WebExtensionHostStateApi.updateTabMeta", WebExtensionTabMetaUpdate.fromList(
                new ArrayList<>(Arrays.asList("t2", handle(1), null, null, null))));
        // A delta naming w1, the window the snapshot created, is accepted, while the next one,
        // naming the never-created w9, is refused.
        value("WebExtensionHostStateApi.applyWorkspaceDelta", WebExtensionWorkspaceDelta.fromList(
                new ArrayList<>(Arrays.asList(List.of(), List.of(window("t2")), List.of("w1"), "w1"))));
        errorCode("WebExtensionHostStateApi.applyWorkspaceDelta", WebExtensionWorkspaceDelta.fromList(
                new ArrayList<>(Arrays.asList(List.of(), List.of(), List.of("w9"), "w9"))));

        // Clicking the action parks a popup session and asks Dart to show it in a new view.
        value("WebExtensionPopupHostApi.requestActionPopup", new WebExtensionActionPopupRequest.Builder()
                .setExtensionId(ID).setSourceTabId("t1").build());
        // The native side's presentActionPopup call is found among the recorded Dart calls, and
        // its first argument is the popup request.
        DartSide.Call shown = engine.dart.calls.stream()
                .filter(c -> c.channel.endsWith("presentActionPopup")).findFirst().get();
        List<Object> popup = ((WebExtensionActionPopupRequest) ((List<?>) shown.arguments).get(0)).toList();
        assertEquals(Arrays.asList(ID, "t1"), popup.subList(0, 2));
        // The request's handle at index 2 carries the window id that the parked session is stored
        // under.
        int windowId = ((EngineViewHandle) popup.get(2)).getViewId().intValue();
        ZalnezoWebViewFlutterPlugin plugin = PluginLaunch.plugin();
        // The session is parked under that window id before any view exists for it.
        var parked = plugin.zalnezoWebViewManager.windowWebViewSessions.get(windowId).session;
        // Creating view 3 with that windowId in its creation params makes the new view take the
        // parked session.
        engine.platformViews.create(viewType, 3, Map.of("windowId", windowId));
        shadowOf(Looper.getMainLooper()).idle();
        var popupView = plugin.zalnezoWebViewManager.nativeWebViews.get(3);
        // An identity check: the view uses the very same session object, which is already on the
        // extension's popup page.
        assertTrue(parked == popupView.getBrowserSession());
        assertTrue(popupView.getUrl().endsWith("/popup.html"));
    }
}
