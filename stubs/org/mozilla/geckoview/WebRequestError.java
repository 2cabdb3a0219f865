// Stand-in for GeckoView (not served): why a load failed, as a code and its category.
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        super("Request failed, error=" + code + ", category=" + category);
        this.code = code;
        this.category = category;
    }
}
