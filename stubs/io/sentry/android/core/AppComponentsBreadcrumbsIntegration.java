// Stand-in for sentry-android-core's AppComponentsBreadcrumbsIntegration (an AAR, not served as a
// jar): the two fields that the tree reads, under the names it reads them by. a is the app's
// context; b the scopes that take its breadcrumbs, null until the integration is registered.
package io.sentry.android.core;

import android.content.Context;

import io.sentry.IScopes;

public final class AppComponentsBreadcrumbsIntegration {
    public Context a;
    public IScopes b;
}
