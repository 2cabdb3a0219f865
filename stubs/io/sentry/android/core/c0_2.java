// Stand-in for sentry-android-core's lifecycle watcher (not served), under the name that the tree
// gives it: its scopes (g) and whether it tracks sessions (s).
package io.sentry.android.core;

import io.sentry.IScopes;

public final class c0_2 {
    public IScopes g;
    public boolean s;
}
