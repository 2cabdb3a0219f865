// Stand-in for sentry-android-ndk's NdkScopeObserver (not served): its options.
package io.sentry.android.ndk;

public final class NdkScopeObserver {
    public Object options;
}
