// Stand-in for sentry-android-core's AnrProfilingIntegration (not served): the uptime of its last
// main-thread heartbeat (g).
package io.sentry.android.core.anr;

public final class AnrProfilingIntegration {
    public volatile long g;
}
