// Stand-in for GeckoView (not served): an allow or deny answer.
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW,
    DENY
}
