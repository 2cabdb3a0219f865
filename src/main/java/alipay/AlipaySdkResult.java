package alipay;

import R4.m_2;

import java.util.List;

/**
 * Immutable result pairing an operation ID with a status string.
 */
public final class AlipaySdkResult {
    public final String operationId;

    public final String resultStatus;

    public AlipaySdkResult(String operationId, String resultStatus) {
        this.operationId = operationId;
        this.resultStatus = resultStatus;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AlipaySdkResult)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Equal when both fields match; hashCode builds the same list, so equal results hash
        // alike.
        List fields = m_2.s(new String[]{this.operationId, this.resultStatus});
        AlipaySdkResult other = (AlipaySdkResult) obj;
        return S1.f_2.f(fields, m_2.s(new String[]{other.operationId, other.resultStatus}));
    }

    @Override
    public final int hashCode() {
        return m_2.s(new String[]{this.operationId, this.resultStatus}).hashCode();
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
