// Stand-in for an unidentified library class (not served; DeferredTask's use makes it emoji2's
// font-provider helper), under the name that the tree gives it. app.config.SentryHelper extends it.
package io.sentry.util;

public class g_2 {
}
