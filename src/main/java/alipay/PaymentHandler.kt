/*
 * Routes messages from a Flutter basic message channel to an AlipayPlugin, with the constructor's
 * kind choosing the operation each handler instance serves. Kind 0 reads the plugin's activity and
 * replies with capabilities, kind 1 registers an app id, and any other kind starts a payment. Each
 * reply is a list: one item on success, or code, message and details on failure. A payment must
 * win the shared slot in AlipayPlugin.paymentGate and store a PendingResult on the plugin before a
 * PaymentWorker is queued on the plugin's executor.
 */
package alipay

import android.app.Activity
import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler
import io.flutter.plugin.common.BasicMessageChannel.Reply
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor

internal class PaymentHandler(
    private val handler: AlipayHostApiProvider,
    private val kind: Int,
) : MessageHandler<Any?> {
    override fun onMessage(
        message: Any?,
        reply: Reply<Any?>,
    ) {
        when (kind) {
            0 -> {
                val result: List<Any?> = try {
                    (handler as AlipayPlugin).activity
                    listOf(AlipaySdkCapabilities(false))
                } catch (error: Throwable) {
                    // An AlipayException maps to its own code and message with null details; any
                    // other throwable uses its simple class name, for example
                    // "IllegalStateException", then toString and cause with stack trace.
                    if (error is AlipayException) {
                        listOf(error.code, error.message, null)
                    } else {
                        listOf(
                            error.javaClass.simpleName,
                            error.toString(),
                            "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error),
                        )
                    }
                }
                reply.reply(result)
            }
            1 -> {
                // The message must be a list whose first item is the app id string; this cast sits
                // outside the try, so a malformed message throws instead of replying.
                val value = (message as List<Any?>)[0] as String
                val result: List<Any?> = try {
                    (handler as AlipayPlugin).registerApp(value)
                    listOf(null)
                } catch (error: Throwable) {
                    if (error is AlipayException) {
                        listOf(error.code, error.message, null)
                    } else {
                        listOf(
                            error.javaClass.simpleName,
                            error.toString(),
                            "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error),
                        )
                    }
                }
                reply.reply(result)
            }
            else -> {
                // As for kind 1, the request cast is outside any try and throws on a malformed
                // message.
                val request = (message as List<Any?>)[0] as AlipaySdkRequest
                // A failure becomes the three-item error reply, as on the other channels. A success
                // replies with a one-item list.
                val callback: (Result<Any?>) -> Unit = { result ->
                    val error = result.exceptionOrNull()
                    if (error is AlipayException) {
                        reply.reply(listOf(error.code, error.message, null))
                    } else if (error != null) {
                        reply.reply(
                            listOf(
                                error.javaClass.simpleName,
                                error.toString(),
                                "Cause: " + error.cause + ", Stacktrace: " + Log.getStackTraceString(error),
                            ),
                        )
                    } else {
                        reply.reply(listOf(result.getOrNull()))
                    }
                }
                val plugin = handler as AlipayPlugin
                val activity: Activity?
                val executor: ThreadPoolExecutor?
                try {
                    // Checks run in this order and the first failure replies and returns before
                    // the gate is touched, so a rejected request never holds the slot. A blank
                    // orderStr with a SANDBOX environment replies alipay_invalid_request, because
                    // that check comes first.
                    activity = plugin.getActivity()
                    executor = plugin.executor
                    if (executor == null) {
                        throw AlipayException("alipay_unavailable", "Payment host is detached")
                    }
                    // isBlank counts empty and whitespace-only strings as missing.
                    if (request.operationId.isBlank() || request.orderStr.isBlank()) {
                        throw AlipayException("alipay_invalid_request", "Payment request is incomplete")
                    }
                    if (request.environment == AlipayEnvironment.SANDBOX) {
                        throw AlipayException("alipay_environment_mismatch", "Sandbox payment is unavailable")
                    }
                } catch (error: AlipayException) {
                    callback(Result.failure(error))
                    return
                }
                // Take the single payment slot; gives up once another payment holds it.
                val gate = AlipayPlugin.paymentGate
                var claim: PaymentClaim? = PaymentClaim(gate)
                val current = gate.current
                // The loop repeats only when compareAndSet fails but the slot reads empty again,
                // meaning it was freed between the two reads; a slot that is still held ends the
                // attempt with no claim.
                while (!current.compareAndSet(null, claim)) {
                    if (current.get() != null) {
                        claim = null
                        break
                    }
                }
                if (claim == null) {
                    callback(Result.failure(AlipayException("alipay_busy", "A payment is already in progress")))
                    return
                }
                // The pending result is set on the plugin before execute, so it is in place before
                // the worker can start.
                val pending = PendingResult(callback)
                plugin.pendingResult = pending
                try {
                    executor.execute(
                        PaymentWorker(request, activity, plugin, claim, pending, 1),
                    )
                } catch (_: RejectedExecutionException) {
                    // Releasing the claim lets the next payment take the slot.
                    claim.release()
                    // The field is cleared only if it still holds this result, so a newer pending
                    // result is kept.
                    if (plugin.pendingResult === pending) {
                        plugin.pendingResult = null
                    }
                    val error = AlipayException("alipay_unavailable", "Payment host is detached")
                    val pendingCallback = pending.callback
                    if (pendingCallback != null) {
                        // The callback is cleared before it is invoked, so this path delivers the
                        // failure only once.
                        pending.callback = null
                        pendingCallback(Result.failure(error))
                    }
                }
            }
        }
    }
}
