/*
 * Looks up the environment for a wire code by scanning the constants in declaration order; a code
 * that no constant carries gives null, not an error.
 */
package alipay;

// The companion of AlipayEnvironment: the constant that a code on the wire stands for.
public final class AlipayEnvironmentConverter {
    public AlipayEnvironment ofRaw(int raw) {
        for (AlipayEnvironment environment : AlipayEnvironment.values()) {
            if (environment.code == raw) {
                return environment;
            }
        }
        return null;
    }
}
