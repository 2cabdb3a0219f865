/*
 * Holds the state that keeps one payment running at a time: a gate holding the current claim, the
 * claim that frees it, and the pending reply that is answered once.
 */
package alipay

import java.util.concurrent.atomic.AtomicReference

/** The one-payment gate: [current] holds the claim of the payment that is running. */
class PaymentGate {
    val current = AtomicReference<PaymentClaim?>()
}

/** A payment's hold on the gate, released when its outcome is delivered or cannot be. */
class PaymentClaim(private val gate: PaymentGate) {
    fun release() {
        // compareAndSet frees the gate only while it still holds this claim, so a late release
        // from an old payment cannot clear a newer payment's claim, and a second release does
        // nothing.
        gate.current.compareAndSet(this, null)
    }

    /** The main thread would not take the outcome (its looper is quitting): free the gate anyway. */
    fun onDeliveryFailed() = release()
}

/** The reply of the running payment; whoever takes [callback] answers it, so it answers once. */
class PendingResult(@JvmField var callback: ((Result<Any?>) -> Unit)?) {
    companion object {
        /**
         * Boxes an outcome held in Result's own form (a value, or a failure from createFailure),
         * as Result's constructor does; Java code cannot name that constructor.
         */
        @JvmStatic
        fun box(outcome: Any?): Any = Result.success(outcome)
    }
}
