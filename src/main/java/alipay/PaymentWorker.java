/*
 * Does the blocking work of one payment, or of one view-hierarchy capture, on whatever thread runs
 * it, then hands the result on. A payment checks the environment, calls PayTask.payV2 and turns
 * its map, or any exception, into an outcome: an AlipaySdkResult or a failure in Result's form.
 * That outcome is posted to the plug-in's main handler as a PaymentOutcomeDelivery, which frees
 * the PaymentClaim and answers the PendingResult. A capture instead stores its ViewHierarchy in an
 * AtomicReference and counts down a latch for a waiting thread.
 */
package alipay;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.alipay.sdk.app.PayTask;

import io.sentry.ILogger;
import io.sentry.SentryLevel;
import io.sentry.android.core.ViewHierarchyEventProcessor;
import io.sentry.protocol.ViewHierarchy;
import io.sentry.protocol.ViewHierarchyNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.ResultKt;
import kotlin.text.StringsKt;

// Runs one of two tasks, chosen by mode: capturing the view hierarchy or an Alipay payment.
public final class PaymentWorker implements Runnable {

    public final int mode;

    public final Object data;

    /**
     * Typed as KeyEvent.Callback, which both View and Activity implement, so one field holds the
     * root view of a capture or the activity of a payment.
     */
    public final KeyEvent.Callback target;

    public final Object extra;

    public final Object second;

    public final Object third;

    /**
     * Argument meaning depends on mode. Mode 0 takes an AtomicReference, the root View, a List, a
     * CountDownLatch and an ILogger; any other mode takes the request, Activity, plugin and two
     * callbacks.
     */
    public PaymentWorker(Object data, KeyEvent.Callback target, Object extra, Object second, Object third, int mode) {
        
        this.mode = mode;
        this.data = data;
        this.target = target;
        this.extra = extra;
        
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        // Mode 0 captures the view hierarchy; every other value runs a payment.
        switch (mode) {
            case 0:
                AtomicReference reference = (AtomicReference) data;

                View view = (View) target;

                List list = (List) extra;
                
                CountDownLatch latch = (CountDownLatch) second;

                ILogger logger = (ILogger) third;

                try {

                    // Sized for the single root node that the capture adds to it.
                    ArrayList roots = new ArrayList(1);

                    ViewHierarchy hierarchy = new ViewHierarchy("android_view_system", roots);

                    ViewHierarchyNode root = ViewHierarchyEventProcessor.b(view);

                    roots.add(root);

                    ViewHierarchyEventProcessor.a(view, root, list);

                    // The hierarchy is stored before the latch is released, so a thread woken by
                    // the latch reads a complete result. If capture throws, the error is only
                    // logged and the latch is not counted down.
                    reference.set(hierarchy);

                    latch.countDown();
                } catch (Throwable e) {

                    logger.log(SentryLevel.ERROR, "Failed to process view hierarchy.", e);
                }
                break;

            default:
                // These casts run before the try, so arguments that do not fit the payment mode
                // throw out of run, and then no outcome is posted and the claim is not released
                // here.
                AlipaySdkRequest request = (AlipaySdkRequest) data;

                Activity activity = (Activity) target;

                AlipayPlugin plugin = (AlipayPlugin) extra;

                PaymentClaim claim = (PaymentClaim) second;

                PendingResult pending = (PendingResult) third;

                Object outcome;

                // Every path through this try sets outcome, either to an AlipaySdkResult or to a
                // failure from createFailure; PendingResult.box later wraps either one for the
                // callback.
                try {

                    // Only the ONLINE environment may pay; any other one becomes a mismatch
                    // failure without touching the SDK.
                    if (request.environment != AlipayEnvironment.ONLINE) {

                        throw new AlipayException(
                                "alipay_environment_mismatch",
                                "Sandbox payment is unavailable");
                    } else {

                        // A new PayTask is built for each payment, from the activity passed in
                        // target.
                        PayTask task = new PayTask(activity);

                        // payV2 blocks this thread until the SDK returns; the order string and the
                        // loading flag come straight from the request.
                        Map<String, String> result = task.payV2(request.orderStr, request.showLoading);

                        // A null map gives a null status, which takes the unknown-result branch
                        // below.
                        String resultStatus = result != null ? result.get("resultStatus") : null;

                        // A missing map or a blank resultStatus gives no verdict, so it is
                        // reported as an unknown result rather than as success.
                        if (resultStatus == null || StringsKt.isBlank(resultStatus)) {

                            // createFailure puts the exception in Result's failure form, so the
                            // callback receives a failed Result instead of a thrown exception.
                            outcome = ResultKt.createFailure(new AlipayException(
                                    "alipay_result_unknown",
                                    "SDK result is unavailable"));
                        } else {

                            // Any non-blank status is passed on as its own text together with the
                            // request's operationId; this code does not judge whether that status
                            // means success.
                            outcome = new AlipaySdkResult(
                                    request.operationId,
                                    resultStatus);
                        }
                    }

                } catch (AlipayException e) {

                    // An AlipayException keeps its own code and message, including the environment
                    // mismatch thrown above.
                    outcome = ResultKt.createFailure(e);
                } catch (Exception unused) {

                    // Any other exception leaves the payment state unknown, so the caller is told
                    // to query the result instead of assuming it failed.
                    outcome = ResultKt.createFailure(new AlipayException(
                            "alipay_result_unknown",
                            "Payment result must be queried"));
                }

                // The outcome is delivered on the main thread. Handler.post returns false when the
                // main looper is exiting, and then the claim is told delivery failed.
                if (!plugin.mainHandler.post(new PaymentOutcomeDelivery(claim, plugin, pending, outcome, 5))) {

                    // PaymentOutcomeDelivery will not run in this case, so this call is what frees
                    // the gate for the payment.
                    claim.onDeliveryFailed();
                }
                break;
        }
    }

}
