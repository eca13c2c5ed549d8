/*
 * Settlement relations of payables and receivables. A settlement record holds its relation's
 * value in its settlerelation field; the header stands for the main bill and each entry row for a
 * bill settled against it.
 */
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    /** 应付付款结算: a payable settled by payments. */
    PAYABLE_PAYMENT("ap_payable_payment"),
    /** 应付应收冲销: a payable offset by receivables. */
    PAYABLE_RECEIVABLE("ap_payable_receivable"),
    /** 暂估应付冲回: an estimated payable written off by a financial payable. */
    ESTIMATE_PAYABLE("ap_estimate_payable"),
    /** 应收收款结算: a receivable settled by receipts. */
    RECEIVABLE_RECEIPT("ar_receivable_receipt"),
    /** 应收应付冲销: a receivable offset by payables. */
    RECEIVABLE_PAYABLE("ar_receivable_payable"),
    /** 暂估应收冲回: an estimated receivable written off by a financial receivable. */
    ESTIMATE_RECEIVABLE("ar_estimate_receivable");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    /**
     * The value stored in a settlement record's settlerelation field.
     */
    public String getValue() {
        return value;
    }

    /**
     * The relations of ap_settlerecord.
     */
    public static SettleRelationEnum[] getApSettleRelation() {
        return new SettleRelationEnum[] { PAYABLE_PAYMENT, PAYABLE_RECEIVABLE, ESTIMATE_PAYABLE };
    }

    /**
     * The relations of ar_settlerecord.
     */
    public static SettleRelationEnum[] getArSettleRelation() {
        return new SettleRelationEnum[] { RECEIVABLE_RECEIPT, RECEIVABLE_PAYABLE, ESTIMATE_RECEIVABLE };
    }
}
