package alipay;

import t0.c_2;

public enum AlipayEnvironment {
  ONLINE(0),
  SANDBOX(1);

  public static final c_2 converter = new c_2();

  /**
   * Numeric code carried by each constant, separate from its ordinal.
   */
  public final int code;

  private AlipayEnvironment(int code) {
    this.code = code;
  }
}
