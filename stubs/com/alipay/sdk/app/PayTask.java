// Stand-in for the Alipay SDK's PayTask (a payment service, not rebuilt): nothing is ever paid.
// Every payment answers that the user cancelled (resultStatus 6001), unless a test sets another
// answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** The resultStatus that payV2 answers; only a test's own code sets another one. */
    public static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {}

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        return result;
    }
}
