// Stand-in for the Alipay SDK's web payment page (a payment service, not rebuilt): an empty
// activity with the static field that the tree reads.
package com.alipay.sdk.app;

import android.app.Activity;

public class H5PayActivity extends Activity {
    public static int z;
}
