/*
 * Wraps CrashReporter.collectSnapshot() as a Kotlin no-argument function, so a snapshot can be
 * fetched on demand.
 */
package app.crash;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to CrashReporter.collectSnapshot().
public final class CrashCaptureSupplier extends FunctionReferenceImpl implements Function0 {
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The receiver given to the constructor is never read; the static method is called
        // directly.
        return CrashReporter.collectSnapshot();
    }

    /**
     * All arguments are passed to FunctionReferenceImpl unchanged.
     */
    public CrashCaptureSupplier(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
