/*
 * Lists the two payment environments, each tied to a fixed integer code: 0 for online and 1 for
 * sandbox.
 */
package alipay;

public enum AlipayEnvironment {
  ONLINE(0),
  SANDBOX(1);

  public static final AlipayEnvironmentConverter converter = new AlipayEnvironmentConverter();

  public final int code;

  /**
   * Each constant keeps its code in the public final field, so callers can read the number without
   * a lookup.
   */
  private AlipayEnvironment(int code) {
    this.code = code;
  }
}
