/*
 * Gives tests the Robolectric Application with CrashReporter set up once for it, then waits until
 * the scheduler has reached all queued work.
 */
package app.crash;

import net.zalnezo.browser.ZalnezoApplication;

import org.robolectric.RuntimeEnvironment;

/** The test's Application, with CrashReporter set up for it and its start-up task done. */
public final class CrashSetup {
    public static ZalnezoApplication app() throws Exception {
        ZalnezoApplication app = (ZalnezoApplication) RuntimeEnvironment.getApplication();
        // CrashReporter outlives a test; an earlier test's Application may have set it up.
        if (CrashReporter.context != app) {
            CrashReporter.installed = false;
            Thread.setDefaultUncaughtExceptionHandler(null);
            app.onCreate();
        }
        // Waiting on an empty task submitted last blocks until the scheduler gets to it, so the
        // start-up task is done before the test reads any state.
        CrashReporter.scheduler.submit(() -> {}).get();
        return app;
    }
}
