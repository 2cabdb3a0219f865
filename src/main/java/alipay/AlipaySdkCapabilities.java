/*
 * Holds a single flag that says whether a sandbox environment is available, and converts it to and
 * from a one-element list for the message codec. Equality, hashing and text form are all based on
 * that flag.
 */
package alipay;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class AlipaySdkCapabilities {
  public final boolean sandboxAvailable;

  public AlipaySdkCapabilities(boolean sandboxAvailable) {
    this.sandboxAvailable = sandboxAvailable;
  }

  public static AlipaySdkCapabilities fromList(ArrayList<Object> list) {
    // Element 0 is unboxed to boolean, so a null or missing element throws.
    return new AlipaySdkCapabilities((Boolean) list.get(0));
  }

  public final List toList() {
    // The one-element list uses the same order that fromList reads.
    return CollectionsKt.listOf(Boolean.valueOf(this.sandboxAvailable));
  }

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof AlipaySdkCapabilities)) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    return Intrinsics.areEqual(
        Boolean.valueOf(this.sandboxAvailable), Boolean.valueOf(((AlipaySdkCapabilities) obj).sandboxAvailable));
  }

  @Override
  public final int hashCode() {
    // Equal flags give equal hashes, which matches equals.
    return Boolean.valueOf(this.sandboxAvailable).hashCode();
  }

  @Override
  public final String toString() {
    return "AlipaySdkCapabilities(sandboxAvailable=" + this.sandboxAvailable + ")";
  }
}
