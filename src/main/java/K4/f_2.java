package K4;

import alipay.AlipayPigeonCodec;

import kotlin.jvm.functions.Function0;

// Lazy initialisers, by kind: kind 5 builds the codec of the Alipay host API channels.
public final class f_2 implements Function0<Object> {
    public final int kind;

    public f_2(int kind) {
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
