// Stand-in for sentry-android-ndk's scope observer (not served), under the name that the tree gives
// it: its options (b).
package io.sentry.android.ndk;

public final class b_2 {
    public Object b;
}
