// Stand-in for sentry-android-core's SystemEventsBreadcrumbsIntegration (not served): its receiver
// state (c) and the member that the tree calls with it.
package io.sentry.android.core;

public abstract class SystemEventsBreadcrumbsIntegration {
    public Object c;

    public abstract void A(Object state);
}
