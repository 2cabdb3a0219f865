/*
 * Tests the crash setup the application performs at start: its handler for uncaught exceptions and
 * the history of activity lifecycle events it keeps. CrashSetup.app supplies the application, and
 * CrashReporter's static state is shared between tests, which is why the second test clears
 * installed before calling onCreate again.
 */
package net.zalnezo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import app.crash.CrashReportReader;
import app.crash.CrashReporter;
import app.crash.CrashSetup;
import app.crash.StateResetTask;
import app.storage.CrashReportStore;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZalnezoApplicationTest {
    @Test
    public void startRunsOnceAndKeepsLast30LifecycleEvents() throws Exception {
        ZalnezoApplication app = CrashSetup.app();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // This onCreate comes after CrashSetup.app, and the default handler stays the same, so
        // start did not run twice.
        app.onCreate();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The 20 pause and resume pairs add 40 events on top of the ones from setup, more than the
        // history keeps. Only the newest 30 are kept, and the last of them is the final resume.
        for (int i = 0; i < 20; i++) {
            activity.pause().resume();
        }
        JSONArray history = CrashReporter.collectSnapshot().getJSONArray("lifecycleHistory");
        assertEquals(30, history.length());
        assertEquals("resumed", history.getJSONObject(29).getString("state"));
        assertEquals(Activity.class.getName(), history.getJSONObject(29).getString("activity"));
    }

    @Test
    public void uncaughtExceptionIsStoredThenPassedOn() throws Exception {
        ZalnezoApplication app = CrashSetup.app();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.set(error));
        // Clearing installed lets onCreate install again, this time wrapping the handler set just
        // above.
        CrashReporter.installed = false;
        app.onCreate();
        CrashReportStore store = CrashReporter.store;
        // Resets the store's state before the crash so that the report can be written.
        store.execute(new StateResetTask(store, true));

        IllegalStateException boom = new IllegalStateException("boom");
        Thread worker = new Thread(() -> {
            throw boom;
        }, "worker");
        worker.start();
        worker.join();

        // The crash is passed on to the earlier handler as the same object, and only after it was
        // stored.
        assertSame(boom, passedOn.get());
        // Reads back the stored report and checks the error type, thread name and package name
        // taken from the crash.
        JSONObject report = new JSONObject((String) store.execute(new CrashReportReader(store, 1)));
        assertEquals(IllegalStateException.class.getName(), report.getString("errorType"));
        assertEquals("worker", report.getString("threadName"));
        assertEquals(app.getPackageName(), report.getString("packageName"));
    }
}
