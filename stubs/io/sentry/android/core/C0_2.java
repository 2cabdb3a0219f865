// Stand-in for a sentry-android-core node (not served), under the name that the tree gives it: a
// node of a singly linked chain (c is the next node).
package io.sentry.android.core;

public final class C0_2 {
    public C0_2 c;
}
