// Stand-in for sentry-android-core's user-feedback screenshot picker (not served), under the name
// that the tree gives it.
package io.sentry.android.core;

public abstract class d_2 {
}
