// Stand-in for sentry-android-core's profile recorder (not served), under the name that the tree
// gives it: told the recording state of a profile.
package io.sentry.android.core.internal.profiling;

import io.sentry.profiling.ProfileRecordingState;

public abstract class a {
    public abstract void a(ProfileRecordingState state);
}
