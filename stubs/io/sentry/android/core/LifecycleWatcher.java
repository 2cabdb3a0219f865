// Stand-in for sentry-android-core's LifecycleWatcher (not served): its scopes and whether it tracks
// sessions.
package io.sentry.android.core;

import io.sentry.IScopes;

public final class LifecycleWatcher {
    public IScopes scopes;
    public boolean enableSessionTracking;
}
