package alipay;

import D2.k_2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import e0.G_2;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import n.j_2;

/**
 * Plugin whose lifecycle registers the host API channels and tracks the current activity.
 */
public final class AlipayPlugin implements A4.c_2, B4.a, AlipayHostApiProvider {
  public static final j_2 resultPool = new j_2(22);
  public Activity activity;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public j_2 pendingResult;
  public ThreadPoolExecutor executor;

  public final void registerApp(String appId) {
    try {
      // The application ID must be non-blank and consist of digits only
      boolean valid = !n5.i.z(appId);
      for (int i = 0; valid && i < appId.length(); i++) {
        // Example: "123456" passes; "12a4" is rejected.
        char c = appId.charAt(i);
        if (c < '0' || c > '9') {
          valid = false;
        }
      }
      if (!valid) {
        throw new AlipayException("alipay_invalid_request", "Invalid application ID");
      }
      try {
        n2.a.m(getActivity(), appId);
      } catch (AlipayException e) {
        throw e;
      } catch (Exception e) {
        throw new AlipayException("alipay_registration_failed", "SDK registration failed");
      }
    } catch (Throwable t) {
      // Lets the AlipayException escape without a throws clause.
      throw sneakyThrow(t);
    }
  }

  /**
   * Returns the activity only while it is neither finishing nor destroyed; otherwise throws
   * alipay_unavailable.
   */
  public final Activity getActivity() throws AlipayException {
    Activity activity = this.activity;
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      return activity;
    }
    throw new AlipayException("alipay_unavailable", "No active payment host");
  }

  @Override
  public final void onAttachedToEngine(A4.b_2 binding) {
    // One worker and a one-slot queue: at most one task runs and one waits; more go to the
    // rejection handler.
    this.executor =
        new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue(1),
            new G_2(2));
    AlipayHostApiSetup alipayHostApiSetup = hostApi;
    E4.f_2 binaryMessenger = binding.b;
    AlipayHostApiSetup.setUp(alipayHostApiSetup, binaryMessenger, this);
  }

  @Override
  public final void onAttachedToActivity(B4.b_2 binding) {
    this.activity = (Activity) ((k_2) binding).a;
  }

  @Override
  public final void onDetachedFromActivity() {
    this.activity = null;
    // The pending result is cleared first and its callback nulled before the call, so it is
    // completed at most once.
    j_2 paymentCallback = this.pendingResult;
    this.pendingResult = null;
    if (paymentCallback != null) {
      // The payment outcome is unknown once the activity goes, so the caller is told to query it.
      Q4.e_2 failure =
          n2.a.e(new AlipayException("alipay_host_detached", "Payment result must be queried"));
      K4.h_2 callback = (K4.h_2) paymentCallback.b_4;
      if (callback != null) {
        paymentCallback.b_4 = null;
        callback.a(new Q4.f_2(failure));
      }
    }
  }

  @Override
  public final void onReattachedToActivityForConfigChanges(B4.b_2 binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public final void onDetachedFromActivityForConfigChanges() {
    // A config change keeps the pending result; the activity comes back through reattach.
    this.activity = null;
  }

  @Override
  public final void onDetachedFromEngine(A4.b_2 binding) {
    j_2 paymentCallback = this.pendingResult;
    this.pendingResult = null;
    if (paymentCallback != null) {
      Q4.e_2 failure =
          n2.a.e(new AlipayException("alipay_host_detached", "Payment result must be queried"));
      K4.h_2 callback = (K4.h_2) paymentCallback.b_4;
      if (callback != null) {
        paymentCallback.b_4 = null;
        callback.a(new Q4.f_2(failure));
      }
    }
    AlipayHostApiSetup alipayHostApiSetup = hostApi;
    E4.f_2 binaryMessenger = binding.b;
    // Passing null removes the handlers from all three channels.
    AlipayHostApiSetup.setUp(alipayHostApiSetup, binaryMessenger, null);
    this.activity = null;
    ThreadPoolExecutor threadPoolExecutor = this.executor;
    if (threadPoolExecutor != null) {
      // shutdown lets an already queued task still run.
      threadPoolExecutor.shutdown();
    }
    this.executor = null;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
