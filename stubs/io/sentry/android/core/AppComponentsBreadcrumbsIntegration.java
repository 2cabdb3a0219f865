// Stand-in for sentry-android-core's AppComponentsBreadcrumbsIntegration (an AAR, not served as a
// jar): the two fields that the tree reads: the app's context, and the scopes that take its
// breadcrumbs, null until the integration is registered.
package io.sentry.android.core;

import android.content.Context;

import io.sentry.IScopes;

public final class AppComponentsBreadcrumbsIntegration {
    public Context context;
    public IScopes scopes;
}
