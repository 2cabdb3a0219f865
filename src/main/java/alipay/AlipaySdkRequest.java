/*
 * Holds an immutable payment request: an operation ID, an order string, an environment and a
 * show-loading flag. It is converted to and from a four-element list in that fixed order. Equality
 * and hashing compare the toList forms, so all four fields take part.
 */
package alipay;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class AlipaySdkRequest {
    public final String operationId;

    public final String orderStr;

    public final AlipayEnvironment environment;

    public final boolean showLoading;

    public AlipaySdkRequest(String operationId, String orderStr, AlipayEnvironment environment, boolean showLoading) {
        this.operationId = operationId;
        this.orderStr = orderStr;
        this.environment = environment;
        this.showLoading = showLoading;
    }

    public static AlipaySdkRequest fromList(ArrayList<Object> list) {
        // Positions 0 to 3 must hold String, String, AlipayEnvironment and Boolean. The
        // environment has to be decoded to the enum already, and a null flag throws when it is
        // unboxed.
        return new AlipaySdkRequest((String) list.get(0), (String) list.get(1), (AlipayEnvironment) list.get(2), (Boolean) list.get(3));
    }

    public final List toList() {
        return CollectionsKt.listOf(new Object[]{this.operationId, this.orderStr, this.environment, Boolean.valueOf(this.showLoading)});
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AlipaySdkRequest)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Comparing the whole lists means two requests are equal only when all four fields match,
        // with null strings allowed.
        return Intrinsics.areEqual(toList(), ((AlipaySdkRequest) obj).toList());
    }

    @Override
    public final int hashCode() {
        // The hash is taken from the same list that equals compares, so the two stay consistent.
        return toList().hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AlipaySdkRequest(operationId=");
        sb.append(this.operationId);
        sb.append(", orderStr=");
        sb.append(this.orderStr);
        sb.append(", environment=");
        sb.append(this.environment);
        sb.append(", showLoading=");
        sb.append(this.showLoading);
        sb.append(")");
        return sb.toString();
    }
}
