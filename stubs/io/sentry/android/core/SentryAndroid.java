// Stand-in for sentry-android-core's SentryAndroid (an AAR, not served): init hands the
// configuration to the served Java SDK's Sentry.init. The Android integrations (ANR watchdog,
// NDK) watch a device and are not rebuilt.
package io.sentry.android.core;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.SentryOptions;

public final class SentryAndroid {
    private SentryAndroid() {}

    public static void init(Context context, Sentry.OptionsConfiguration<SentryOptions> configuration) {
        // Context goes unused here, unlike sentry-android-core, which uses it to set up Android
        // options and integrations before starting the SDK.
        Sentry.init(configuration);
    }
}
