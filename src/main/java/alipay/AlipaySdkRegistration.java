/*
 * Checks, before payments are used, that the Alipay SDK's payment class can be loaded through the
 * activity's class loader.
 */
package alipay;

import android.app.Activity;

// The plug-in's Alipay SDK registration.
public final class AlipaySdkRegistration {
    private AlipaySdkRegistration() {}

    /** Registers the app for payments on this host; fails when the Alipay SDK is not there. */
    public static void register(Activity activity, String appId) throws AlipayException {
        try {
            // Passing false for initialize looks the class up without running its static
            // initialisers.
            Class.forName("com.alipay.sdk.app.PayTask", false, activity.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AlipayException("alipay_unavailable", "Alipay SDK is missing");
        }
    }
}
