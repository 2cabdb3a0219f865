/*
 * Keeps at most one navigation request waiting at a time. submit installs the new request as
 * pending, fails any older one as superseded, then asks Readiness to call back when the request
 * may run. Readiness callbacks are re-posted through Dispatch, and execute and fail act only while
 * the request is still the pending one, so late callbacks for superseded, cancelled or closed
 * requests are dropped. A request's Completion therefore gets at most one outcome. submitAsync
 * wraps a future-returning operation and exposes its outcome as a CompletableFuture.
 */
package com.zalnezo.webview.android.geckoview.webview.zalnezo_webview;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

final class NavigationAdmission {
  public interface Dispatch {
    void post(Runnable runnable);
  }

  public interface Failure {
    void fail(Throwable error);
  }

  /**
   * Must eventually call either task or failure; if it calls neither, the request stays pending
   * until it is superseded, cancelled or closed.
   */
  public interface Readiness {
    void await(Runnable task, Failure failure);
  }

  public static final class Request {
    final Runnable action;
    final Completion completion;

    public Request(Runnable action, Completion completion) {
      this.action = action;
      this.completion = completion;
    }
  }

  public interface Completion {
    void failed(Throwable error);

    void succeeded();
  }

  private final Dispatch dispatch;
  /**
   * Set once by close and never cleared; it rejects new submissions and stops a pending request
   * from executing.
   */
  private boolean closed;
  /**
   * The only request still allowed to execute or fail; execute and fail compare against it by
   * identity.
   */
  private Request pending;
  private final Readiness readiness;

  public NavigationAdmission(Readiness readiness, Dispatch dispatch) {
    this.readiness = readiness;
    this.dispatch = dispatch;
  }

  /**
   * Static entry points that forward to the private methods: executeRequest and failRequest act at
   * once, while dispatchReady and dispatchFailure go through Dispatch first.
   */
  public static void executeRequest(NavigationAdmission admission, Request request) {
    admission.executePosted(request);
  }

  public static void failRequest(NavigationAdmission admission, Request request, Throwable error) {
    admission.failPosted(request, error);
  }

  public static void startSupplied(Supplier future, CompletableFuture result) {
    completeSupplied(future, result);
  }

  public static void dispatchReady(NavigationAdmission admission, Request request) {
    admission.postExecute(request);
  }

  public static void dispatchFailure(NavigationAdmission admission, Request request, Throwable error) {
    admission.postFailure(request, error);
  }

  private void execute(Request request) {
    if (pending != request || closed) {
      return;
    }

    // pending is cleared before the action runs, so a submit made from inside the action becomes
    // the new pending request instead of being wiped afterwards.
    pending = null;
    try {
      request.action.run();
    } catch (Throwable error) {
      // A throwing action reports failed and returns before succeeded, so the completion sees one
      // outcome.
      request.completion.failed(error);
      return;
    }
    request.completion.succeeded();
  }

  private void fail(Request request, Throwable error) {
    // Unlike execute this skips the closed check, because close has already cleared pending
    // through cancel and the identity check alone drops the failure.
    if (pending != request) {
      return;
    }

    pending = null;
    request.completion.failed(error);
  }

  private void executePosted(Request request) {
    execute(request);
  }

  private void postExecute(Request request) {
    dispatch.post(() -> executePosted(request));
  }

  private void failPosted(Request request, Throwable error) {
    fail(request, error);
  }

  private void postFailure(Request request, Throwable error) {
    dispatch.post(() -> failPosted(request, error));
  }

  private static void completeFromResult(CompletableFuture result, Void ignored, Throwable error) {
    if (error == null) {
      result.complete(null);
    } else {
      result.completeExceptionally(error);
    }
  }

  /**
   * Calls the supplier and mirrors its future's outcome into result; if get throws, or returns
   * null so whenComplete throws, execute catches it and the request's completion fails result.
   */
  private static void completeSupplied(Supplier future, CompletableFuture result) {
    ((CompletableFuture) future.get())
        .whenComplete(
            (BiConsumer<Void, Throwable>) (ignored, error) -> completeFromResult(result, ignored, error));
  }

  public void cancel() {
    // pending is read and cleared before failed is called, so a completion that submits again is
    // not cancelled by this same call.
    Request request = pending;
    pending = null;
    if (request != null) {
      request.completion.failed(new CancellationException("Navigation cancelled"));
    }
  }

  public void close() {
    // closed is set before cancel, so a completion that submits from its failed callback is
    // rejected as disposed.
    closed = true;
    cancel();
  }

  public void submit(Runnable operation, Completion completion) {
    // After close every submit fails at once and Readiness is never consulted.
    if (closed) {
      completion.failed(new CancellationException("WebView is disposed"));
      return;
    }

    Request request = new Request(operation, completion);
    // The old request is failed only after the new one is installed, so its handler sees the new
    // pending request and may replace or cancel it.
    Request old = pending;
    pending = request;
    if (old != null) {
      old.completion.failed(new CancellationException("Navigation superseded"));
    }
    // If the superseded handler submitted or cancelled, this request has already received its
    // outcome and must not start waiting.
    if (pending != request) {
      return;
    }

    try {
      readiness.await(() -> dispatchReady(this, request), error -> dispatchFailure(this, request, error));
    } catch (Throwable error) {
      // A synchronous throw from await fails the request directly, without going through Dispatch.
      fail(request, error);
    }
  }

  /**
   * Success of the action only means the supplied future was started, so succeeded does nothing
   * and result completes when that future does; a closed, superseded, cancelled or failed request
   * completes result exceptionally.
   */
  public CompletableFuture<Void> submitAsync(Supplier<CompletableFuture<Void>> operation) {
    CompletableFuture<Void> result = new CompletableFuture<>();
    submit(
        () -> startSupplied(operation, result),
        new Completion() {
          @Override
          public void failed(Throwable error) {
            result.completeExceptionally(error);
          }

          @Override
          public void succeeded() {}
        });
    return result;
  }
}
