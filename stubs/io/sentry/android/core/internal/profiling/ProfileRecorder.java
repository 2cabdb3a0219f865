// Stand-in for sentry-android-core's profile recorder (not served): told the recording state of a
// profile.
package io.sentry.android.core.internal.profiling;

import io.sentry.profiling.ProfileRecordingState;

public abstract class ProfileRecorder {
    public abstract void setRecordingState(ProfileRecordingState state);
}
