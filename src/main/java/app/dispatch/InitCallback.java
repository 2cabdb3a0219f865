/*
 * Is the callback that Sentry runs while it initialises; it fills SentryOptions from this build's
 * package data and from the AppCrashReporter's store.
 */
package app.dispatch;

import android.content.pm.PackageInfo;

import app.crash.AppCrashReporter;
import app.crash.NativeCrashTransport;

import io.sentry.Sentry;
import io.sentry.SentryOptions;

/**
 * Configures the Sentry SDK for native and ANR capture: release and dist name this build, and the
 * transport stores events in the crash store instead of sending them, so the DSN is never called.
 * JVM crashes are left to CrashReporter's own handler.
 */
public final class InitCallback implements Sentry.OptionsConfiguration<SentryOptions> {
    public final AppCrashReporter reporter;
    public final PackageInfo packageInfo;
    public final String versionCode;
    public final int kind;

    public InitCallback(AppCrashReporter reporter, PackageInfo packageInfo, String versionCode, int kind) {
        this.reporter = reporter;
        this.packageInfo = packageInfo;
        this.versionCode = versionCode;
        this.kind = kind;
    }

    @Override
    public void configure(SentryOptions options) {
        options.setDsn("http://local@localhost/0");
        // Example: versionName 2.1.0 and versionCode 57 give release 2.1.0+57 and dist 57; a null
        // versionName shows up as the text null in the release.
        options.setRelease(packageInfo.versionName + "+" + versionCode);
        options.setDist(versionCode);
        // With this off, Sentry installs no handler for uncaught JVM exceptions, so those reach
        // UncaughtExceptionReporter without Sentry capturing them as well.
        options.setEnableUncaughtExceptionHandler(false);
        // Each time Sentry asks for a transport, a new NativeCrashTransport is built over the
        // store, the options' envelope disk cache and the snapshot provider; it is kept in
        // reporter.transport and returned by the same assignment.
        options.setTransportFactory((sentryOptions, requestDetails) -> reporter.transport = new NativeCrashTransport(
                reporter.application, reporter.store, sentryOptions.getEnvelopeDiskCache(), reporter.snapshotProvider));
    }
}
