package t0;

import alipay.AlipayEnvironment;

// The companion of AlipayEnvironment: the constant that a code on the wire stands for.
public final class c_2 {
    public AlipayEnvironment ofRaw(int raw) {
        for (AlipayEnvironment environment : AlipayEnvironment.values()) {
            if (environment.code == raw) {
                return environment;
            }
        }
        return null;
    }
}
