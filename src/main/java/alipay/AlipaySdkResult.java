/*
 * Holds the result of one payment operation as an operation ID and a result status string, and
 * converts it to and from a two-element list in that order. Equality and hashing compare the two
 * strings pairwise, and null values are allowed.
 */
package alipay;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class AlipaySdkResult {
    public final String operationId;

    public final String resultStatus;

    public AlipaySdkResult(String operationId, String resultStatus) {
        this.operationId = operationId;
        this.resultStatus = resultStatus;
    }

    public static AlipaySdkResult fromList(ArrayList<Object> list) {
        // Element 0 is the operation ID and element 1 the status; both are cast straight to
        // String.
        return new AlipaySdkResult((String) list.get(0), (String) list.get(1));
    }

    public final List toList() {
        return CollectionsKt.listOf(new Object[]{this.operationId, this.resultStatus});
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AlipaySdkResult)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Builds lists of both fields so that null strings compare through list equality.
        List fields = CollectionsKt.listOf(new String[]{this.operationId, this.resultStatus});
        AlipaySdkResult other = (AlipaySdkResult) obj;
        return Intrinsics.areEqual(fields, CollectionsKt.listOf(new String[]{other.operationId, other.resultStatus}));
    }

    @Override
    public final int hashCode() {
        // The hash is built from the same two-field list as equals, so equal results hash alike.
        return CollectionsKt.listOf(new String[]{this.operationId, this.resultStatus}).hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AlipaySdkResult(operationId=");
        sb.append(this.operationId);
        sb.append(", resultStatus=");
        sb.append(this.resultStatus);
        sb.append(")");
        return sb.toString();
    }
}
