/*
 * Flutter plugin that serves the payment host API. On engine attach it creates a single-thread
 * executor and registers the channel handlers with itself as the target. Activity callbacks keep
 * the current Activity, which getActivity hands out only while it is neither finishing nor
 * destroyed. A payment awaiting its result is stored in pendingResult. A full activity detach or
 * an engine detach fails that payment with "alipay_host_detached", while a configuration-change
 * detach keeps it. Engine detach also unregisters the handlers and shuts the executor down.
 */
package alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class AlipayPlugin implements FlutterPlugin, ActivityAware, AlipayHostApiProvider {
  /**
   * One gate is shared by all plugin instances, because the field is static.
   */
  public static final PaymentGate paymentGate = new PaymentGate();
  public Activity activity;
  /**
   * Handler on the main looper, for posting work to the UI thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The payment whose result is still awaited; it is cleared before its callback is invoked.
   */
  public PendingResult pendingResult;
  /**
   * Null before onAttachedToEngine and after onDetachedFromEngine.
   */
  public ThreadPoolExecutor executor;

  public final void registerApp(String appId) {
    try {
      // The application ID must be non-blank and consist of digits only
      boolean valid = !StringsKt.isBlank(appId);
      for (int i = 0; valid && i < appId.length(); i++) {
        char c = appId.charAt(i);
        if (c < '0' || c > '9') {
          valid = false;
        }
      }
      if (!valid) {
        throw new AlipayException("alipay_invalid_request", "Invalid application ID");
      }
      // An AlipayException, including the one getActivity throws when there is no live activity,
      // passes through unchanged; any other exception from registration becomes
      // "alipay_registration_failed".
      try {
        AlipaySdkRegistration.register(getActivity(), appId);
      } catch (AlipayException e) {
        throw e;
      } catch (Exception e) {
        throw new AlipayException("alipay_registration_failed", "SDK registration failed");
      }
    } catch (Throwable t) {
      // Lets the checked AlipayException leave a method that declares no throws clause.
      throw sneakyThrow(t);
    }
  }

  public final Activity getActivity() throws AlipayException {
    Activity activity = this.activity;
    // A finishing or destroyed activity counts as absent, so callers get "alipay_unavailable"
    // rather than a dead host.
    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
      return activity;
    }
    throw new AlipayException("alipay_unavailable", "No active payment host");
  }

  @Override
  public final void onAttachedToEngine(FlutterPluginBinding binding) {
    // One worker thread and a queue of capacity 1, so at most one task runs and one waits; with
    // AbortPolicy a third concurrent submission is rejected with RejectedExecutionException.
    this.executor =
        new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue(1),
            new ThreadPoolExecutor.AbortPolicy());
    AlipayHostApiSetup.setUp(hostApi, binding.getBinaryMessenger(), this);
  }

  @Override
  public final void onAttachedToActivity(ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
  }

  @Override
  public final void onDetachedFromActivity() {
    this.activity = null;
    // The field is nulled before the callback runs, and the callback reference is nulled before it
    // is invoked, so a failure is delivered at most once even if the callback re-enters the
    // plugin.
    PendingResult paymentCallback = this.pendingResult;
    this.pendingResult = null;
    if (paymentCallback != null) {
      Object failure =
          ResultKt.createFailure(new AlipayException("alipay_host_detached", "Payment result must be queried"));
      Function1 callback = paymentCallback.callback;
      if (callback != null) {
        paymentCallback.callback = null;
        callback.invoke(PendingResult.box(failure));
      }
    }
  }

  @Override
  public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // After a configuration change the new activity is simply stored again; the pending payment is
    // left untouched.
    onAttachedToActivity(binding);
  }

  @Override
  public final void onDetachedFromActivityForConfigChanges() {
    // Unlike onDetachedFromActivity, this keeps pendingResult, so a payment survives the activity
    // being recreated.
    this.activity = null;
  }

  @Override
  public final void onDetachedFromEngine(FlutterPluginBinding binding) {
    PendingResult paymentCallback = this.pendingResult;
    this.pendingResult = null;
    if (paymentCallback != null) {
      Object failure =
          ResultKt.createFailure(new AlipayException("alipay_host_detached", "Payment result must be queried"));
      Function1 callback = paymentCallback.callback;
      if (callback != null) {
        paymentCallback.callback = null;
        callback.invoke(PendingResult.box(failure));
      }
    }
    // Passing null removes all three channel handlers.
    AlipayHostApiSetup.setUp(hostApi, binding.getBinaryMessenger(), null);
    this.activity = null;
    ThreadPoolExecutor threadPoolExecutor = this.executor;
    if (threadPoolExecutor != null) {
      // shutdown still runs tasks already submitted but accepts no new ones.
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
