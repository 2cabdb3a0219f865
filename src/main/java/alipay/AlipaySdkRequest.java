package alipay;

import R4.m_2;

import java.util.List;

/**
 * Immutable payment request: operation ID, order string, environment and loading flag.
 */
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

    /**
     * The list order defines both equality and hash; a field left out here is ignored by both.
     */
    public final List toList() {
        return m_2.s(new Object[]{this.operationId, this.orderStr, this.environment, Boolean.valueOf(this.showLoading)});
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof AlipaySdkRequest)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // Equal when all four fields match position by position.
        return S1.f_2.f(toList(), ((AlipaySdkRequest) obj).toList());
    }

    @Override
    public final int hashCode() {
        return toList().hashCode();
    }

    @Override
    public final String toString() {
        // orderStr appears in full in the text.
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
