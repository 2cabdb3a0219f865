/*
 * Finishes a payment on the main thread in a fixed order: first the gate, then the plug-in's
 * pointer to the pending result, then the reply itself.
 */
package alipay;

import kotlin.jvm.functions.Function1;

// Delivers a payment's outcome on the main thread (kind 5, the only kind that the code builds):
// frees the gate, forgets the pending result if it is still the plug-in's, and answers it once.
public final class PaymentOutcomeDelivery implements Runnable {
    public final PaymentClaim claim;
    public final AlipayPlugin plugin;
    public final PendingResult pending;
    public final Object outcome;

    public PaymentOutcomeDelivery(PaymentClaim claim, AlipayPlugin plugin, PendingResult pending, Object outcome, int kind) {
        this.claim = claim;
        this.plugin = plugin;
        this.pending = pending;
        this.outcome = outcome;
    }

    @Override
    public void run() {
        claim.release();
        // Compared by identity, because a newer payment may already have replaced pendingResult,
        // and that newer entry must stay.
        if (plugin.pendingResult == pending) {
            plugin.pendingResult = null;
        }
        Function1 callback = pending.callback;
        if (callback != null) {
            // The callback is cleared before it runs, so a second delivery to the same
            // PendingResult finds null and answers nothing.
            pending.callback = null;
            callback.invoke(PendingResult.box(outcome));
        }
    }
}
