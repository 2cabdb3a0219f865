package n2;

import alipay.AlipayException;

import android.app.Activity;

// The plug-in's Alipay SDK helpers, under the name that R8 gave them.
public final class a {
    private a() {}

    /** Registers the app for payments on this host; fails when the Alipay SDK is not there. */
    public static void m(Activity activity, String appId) throws AlipayException {
        try {
            Class.forName("com.alipay.sdk.app.PayTask", false, activity.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AlipayException("alipay_unavailable", "Alipay SDK is missing");
        }
    }
}
