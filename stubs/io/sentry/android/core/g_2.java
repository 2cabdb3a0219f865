// Stand-in for an unidentified sentry-android-core class (not served), under the name that the tree
// gives it: only the member that the tree calls.
package io.sentry.android.core;

public abstract class g_2 {
    public abstract void j(boolean value);
}
