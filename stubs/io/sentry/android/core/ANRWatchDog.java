// Stand-in for sentry-android-core's ANRWatchDog (not served): the time that the main thread last
// answered its tick, and whether the current ANR has been reported.
package io.sentry.android.core;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ANRWatchDog {
    public volatile long lastKnownActiveUiTimestampMs;
    public final AtomicBoolean reported = new AtomicBoolean();
}
