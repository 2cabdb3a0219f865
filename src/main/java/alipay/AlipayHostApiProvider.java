/*
 * Gives every implementing class the shared host API setup singleton as an inherited constant.
 */
package alipay;

public interface AlipayHostApiProvider {
  public static final AlipayHostApiSetup hostApi = AlipayHostApiSetup.INSTANCE;
}
