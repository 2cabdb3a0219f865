package app.crash;

import functions.Invokable;

import reflection.FunctionRef;

// Bound reference to CrashReporter.collectSnapshot().
public final class CrashCaptureSupplier extends FunctionRef implements Invokable {
    @Override // functions.Invokable
    public final Object invoke() {
        return CrashReporter.collectSnapshot();
    }

    /**
     * All arguments are passed to FunctionRef unchanged.
     */
    public CrashCaptureSupplier(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode) {
        super(arity, receiver, owner, name, signature, flags, mode);
    }
}
