package alipay;

public final class AlipaySdkCapabilities {
  public final boolean sandboxAvailable;

  public AlipaySdkCapabilities(boolean sandboxAvailable) {
    this.sandboxAvailable = sandboxAvailable;
  }

  /**
   * Equality and hash depend only on sandboxAvailable.
   */
  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof AlipaySdkCapabilities)) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    return S1.f_2.f(
        J1.a.l(this.sandboxAvailable), J1.a.l(((AlipaySdkCapabilities) obj).sandboxAvailable));
  }

  @Override
  public final int hashCode() {
    return J1.a.l(this.sandboxAvailable).hashCode();
  }

  @Override
  public final String toString() {
    return "AlipaySdkCapabilities(sandboxAvailable=" + this.sandboxAvailable + ")";
  }
}
