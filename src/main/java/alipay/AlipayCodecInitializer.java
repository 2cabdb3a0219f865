/*
 * Gives a new AlipayPigeonCodec on every invoke when built with kind 5; an instance of any other
 * kind throws IllegalStateException when invoked.
 */
package alipay;

import kotlin.jvm.functions.Function0;

// Lazy initialisers, by kind: kind 5 builds the codec of the Alipay host API channels.
public final class AlipayCodecInitializer implements Function0<Object> {
    public final int kind;

    public AlipayCodecInitializer(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 5) {
            return new AlipayPigeonCodec();
        }
        throw new IllegalStateException("No initialiser of kind " + kind);
    }
}
