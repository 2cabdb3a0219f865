// Stand-in for sentry-android-core's user-feedback screenshot picker (not served).
package io.sentry.android.core;

public abstract class ScreenshotPicker {
}
