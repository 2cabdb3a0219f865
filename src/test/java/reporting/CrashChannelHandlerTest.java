/*
 * Tests the crash-reporting channel between Dart and the native store: turning it on and off,
 * queueing reports, recovering them, keeping native SDK events, and store failures. setUp builds
 * the application and a main activity so the channel is registered on the newest engine. call
 * waits up to 10 seconds and requires a finished reply with no error.
 */
package reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.crash.CrashReporter;
import app.crash.CrashSetup;

import engine.DartSide;
import engine.FlutterEngineWrapper;

import io.sentry.Sentry;

import java.io.File;

import net.zalnezo.browser.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashChannelHandlerTest {
    private static final String CHANNEL = "net.zalnezo.browser/app_crash_reporting";
    private FlutterEngineWrapper engine;

    @Before
    public void registerChannel() throws Exception {
        CrashSetup.app();
        Robolectric.buildActivity(MainActivity.class).setup();
        engine = FlutterEngineWrapper.latest;
        // Runs all queued main-looper work during each wait.
        DartSide.pump = () -> shadowOf(Looper.getMainLooper()).idle();
    }

    private Object call(String method, Object arguments) {
        DartSide.Reply reply = engine.dart.invokeMethod(CHANNEL, method, arguments).await(10000);
        assertTrue(reply.done);
        assertNull(reply.error);
        return reply.value;
    }

    @Test
    public void enableWriteReadDisable() throws Exception {
        call("setEnabled", true);
        call("enqueueCrashReport", "{\"id\":\"dart-1\",\"errorType\":\"StateError\"}");
        JSONObject pending = new JSONObject((String) call("recoverSnapshots", null));
        assertEquals("StateError", pending.getString("errorType"));

        // Disabling drops the pending report: it does not come back after enabling again.
        call("setEnabled", false);
        assertNull(call("recoverSnapshots", null));
        call("setEnabled", true);
        assertNull(call("recoverSnapshots", null));
    }

    @Test
    public void sentryEventIsStoredInsteadOfSent() throws Exception {
        call("setEnabled", true);
        Sentry.captureMessage("native side");
        // While enabled, a native SDK event is written to the store and comes back under sdkEvent.
        JSONObject event = new JSONObject((String) call("recoverSnapshots", null)).getJSONObject("sdkEvent");
        assertEquals("native side", event.getJSONObject("message").getString("formatted"));
    }

    @Test
    public void storeFailureAnswersCrashStoreUnavailable() throws Exception {
        // A fresh store (no file yet) reads as disabled: the report is not kept.
        assertNull(call("enqueueCrashReport", "{\"id\":\"r0\"}"));
        assertNull(call("recoverSnapshots", null));
        // Replaces the store's directory with a plain file so that later writes to the store fail.
        File directory = CrashReporter.store.directory;
        kotlin.io.FilesKt.deleteRecursively(directory);
        directory.createNewFile();
        // Both enabling and queueing a report then fail with crash_store_unavailable.
        DartSide.Reply reply = engine.dart.invokeMethod(CHANNEL, "setEnabled", true).await(10000);
        assertEquals("crash_store_unavailable", reply.error.code);
        reply = engine.dart.invokeMethod(CHANNEL, "enqueueCrashReport", "{\"id\":\"r1\"}").await(10000);
        assertEquals("crash_store_unavailable", reply.error.code);
    }
}
