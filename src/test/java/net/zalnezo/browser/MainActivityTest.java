/*
 * Tests the main browser activity's channels to Dart and how its lifecycle is handled: the launch
 * URL and later URLs, fullscreen, memory pressure, opening downloads, settings, storage shared
 * with custom tabs, link routing, and when the engine is destroyed. Tests call the activity as
 * Dart would, through call on channels prefixed net.zalnezo.browser/, and read what the activity
 * sent back to Dart through sent. Both act on the newest engine, so they refer to the activity
 * launched last in the test.
 */
package net.zalnezo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsetsController;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.zalnezo.browser.customtabs.BrowserLinkActivity;
import net.zalnezo.browser.customtabs.CustomTabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each pump advances the main looper by 2 ms, so work the handlers post to the main thread
        // runs while a test waits for a reply.
        DartSide.pump = () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
    }

    ActivityController<MainActivity> launch(String url) {
        // A null URL gives a plain main launch with no data; otherwise the URL arrives as view
        // data. setup runs the activity through create, start and resume.
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
    }

    static DartSide.Reply call(String channel, String method, Object args) {
        // Waits up to 5000 ms and returns the whole reply, so tests can check its value, its error
        // or notImplemented.
        return FlutterEngineWrapper.latest.dart.invokeMethod("net.zalnezo.browser/" + channel, method, args).await(5000);
    }

    List<String> sent(String channel) {
        // Matches on the end of the channel name, so "/intent" selects only the intent channel.
        // Each call becomes "method arguments".
        return FlutterEngineWrapper.latest.dart.calls.stream().filter(c -> c.channel.endsWith(channel))
                .map(c -> c.method + " " + c.arguments).collect(Collectors.toList());
    }

    @Test
    public void handsTheLaunchUrlOnceAndForwardsNewUrls() {
        ActivityController<MainActivity> main = launch("https://example.com/start");
        assertEquals("https://example.com/start", call("intent", "takeInitialUrl", null).value);
        // The initial URL is handed over only once; the second take answers null.
        assertNull(call("intent", "takeInitialUrl", null).value);
        // A URL arriving after launch is pushed to Dart with onUrlReceived, not stored for
        // takeInitialUrl.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/next")));
        assertEquals(Collections.singletonList("onUrlReceived https://example.org/next"), sent("/intent"));
    }

    @Test
    public void setFullscreenHidesAndShowsTheSystemBars() {
        MainActivity main = launch(null).get();
        WindowInsetsController bars = main.getWindow().getInsetsController();
        assertNull(call("system_ui", "setFullscreen", true).value);
        assertTrue(main.immersive);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        call("system_ui", "setFullscreen", false);
        assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, bars.getSystemBarsBehavior());
        // An argument that is not a boolean answers notImplemented and does not change the bars.
        assertTrue(call("system_ui", "setFullscreen", "yes").notImplemented);
    }

    @Test
    public void reportsMemoryPressureByLevel() {
        ActivityController<MainActivity> main = launch(null);
        // Six calls give five events, so one of them reports nothing. In order, the first two
        // levels report critical, the next two moderate, and the low-memory callback reports
        // critical.
        for (int level : new int[] {80, 15, 10, 5, 20}) {
            main.get().onTrimMemory(level);
        }
        main.get().onLowMemory();
        assertEquals(java.util.Arrays.asList("onMemoryPressure critical", "onMemoryPressure critical",
                "onMemoryPressure moderate", "onMemoryPressure moderate", "onMemoryPressure critical"), sent("/memory_pressure"));
    }

    @Test
    public void opensADownloadedFileThroughTheDownloadsProvider() throws Exception {
        launch(null);
        File file = new File(app.getFilesDir(), "report.pdf");
        Files.write(file.toPath(), new byte[] {1});
        assertNull(call("intent", "openDownloadedFile", Collections.singletonMap("path", file.getPath())).value);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A file in the app's files directory is opened through a content URI on the downloads
        // authority, with the type taken from the .pdf extension.
        assertEquals("content://net.zalnezo.browser.downloads/files/report.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        // A missing file and a path outside the files directory both fail with
        // download_open_failed.
        assertEquals("download_open_failed", call("intent", "openDownloadedFile",
                Collections.singletonMap("path", new File(app.getFilesDir(), "gone.pdf").getPath())).error.code);
        assertEquals("download_open_failed", call("intent", "openDownloadedFile",
                Collections.singletonMap("path", "/etc/hostname")).error.code);
    }

    @Test
    public void opensTheDefaultBrowserSettings() {
        launch(null);
        assertNull(call("intent", "openDefaultBrowserSettings", null).value);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storesValuesSharedWithCustomTabs() throws Exception {
        launch(null);
        assertNull(call("activity_storage", "write", java.util.Map.of("key", "theme", "value", "dark")).value);
        // Builds a custom tab activity, which becomes the newest engine, so the read below goes
        // through the custom tab's storage channel.
        Robolectric.buildActivity(CustomTabActivity.class, new Intent(app, CustomTabActivity.class)).setup();
        // The main thread is not run meanwhile: the call is answered from the background queue.
        DartSide.pump = () -> { };
        Object[] read = new Object[1];
        // Reads from a separate thread so the read does not need the main thread; it must still
        // see the value the main activity wrote.
        Thread dart = new Thread(() -> read[0] = call("activity_storage", "read", Collections.singletonMap("key", "theme")).value);
        dart.start();
        dart.join();
        assertEquals("dark", read[0]);
        call("activity_storage", "delete", Collections.singletonMap("key", "theme"));
        assertNull(call("activity_storage", "read", Collections.singletonMap("key", "theme")).value);
        // A missing key, or a write without a value, fails with invalid_argument.
        assertEquals("invalid_argument", call("activity_storage", "read", null).error.code);
        assertEquals("invalid_argument", call("activity_storage", "write", Collections.singletonMap("key", "theme")).error.code);
    }

    @Test
    public void routesLinksToTheMainActivityOrTheCustomTab() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).setClass(app, BrowserLinkActivity.class);
        ActivityController<BrowserLinkActivity> plain = Robolectric.buildActivity(BrowserLinkActivity.class, link).setup();
        assertTrue(plain.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Only the presence of the session key matters: even with a null value the link is routed
        // to the custom tab, which keeps its URL.
        link.putExtra("android.support.customtabs.extra.SESSION", (android.os.Parcelable) null);
        Robolectric.buildActivity(BrowserLinkActivity.class, link).setup();
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomTabActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("https://example.com", tab.getDataString());
    }

    @Test
    public void destroysTheEngineWithTheActivityUnlessTheIntentSaysNot() {
        ActivityController<MainActivity> main = launch(null);
        FlutterEngineWrapper engine = FlutterEngineWrapper.latest;
        // By default the engine is destroyed along with the activity.
        main.pause().stop().destroy();
        assertTrue(engine.destroyed);
        // With destroy_engine_with_activity set to false, the engine outlives the activity.
        Intent keep = new Intent(app, MainActivity.class).putExtra("destroy_engine_with_activity", false);
        ActivityController<MainActivity> kept = Robolectric.buildActivity(MainActivity.class, keep).setup();
        engine = FlutterEngineWrapper.latest;
        kept.pause().stop().destroy();
        assertTrue(!engine.destroyed);
    }
}
