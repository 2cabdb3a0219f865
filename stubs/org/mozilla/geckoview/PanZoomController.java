// Stand-in for GeckoView (not served): a session's pan and zoom. Nothing is drawn here, so no
// input result is ever produced.
package org.mozilla.geckoview;

public class PanZoomController {
    /** How the page handled a touch. */
    public static class InputResultDetail {
        protected InputResultDetail() {
        }
    }
}
