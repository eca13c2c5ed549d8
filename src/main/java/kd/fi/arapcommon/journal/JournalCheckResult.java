/*
 * One finding of CheckJournalService: which bill and journal it concerns, what is wrong and the
 * dates or amounts that disagree. Fields a check does not know stay null.
 */
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;

public class JournalCheckResult {
    /**
     * Entity key of the bill or settlement record.
     */
    protected String billType;
    /**
     * Number of the bill or record; null where none is known.
     */
    protected String billNo;
    /**
     * RepetitiveJournals, NoJournal, NoSourceBill, DateInconsistency or AmtInconsistency.
     */
    protected String errorType;
    /**
     * Id of the bill, record or entry row; null where unset.
     */
    protected Long billId;
    /**
     * Id of the journal concerned; null where unset.
     */
    protected Long journalId;
    /**
     * Detail of the finding, such as the ids of duplicated journals.
     */
    protected String supplement;
    /**
     * The bill's date as yyyy-MM-dd.
     */
    protected String billDate;
    /**
     * The journal's business date as yyyy-MM-dd.
     */
    protected String journalBizDate;
    /**
     * The bill's amount.
     */
    protected BigDecimal billAmt;
    /**
     * The journal's amount.
     */
    protected BigDecimal journalAmt;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getJournalId() {
        return journalId;
    }

    public void setJournalId(Long journalId) {
        this.journalId = journalId;
    }

    public String getSupplement() {
        return supplement;
    }

    public void setSupplement(String supplement) {
        this.supplement = supplement;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getJournalBizDate() {
        return journalBizDate;
    }

    public void setJournalBizDate(String journalBizDate) {
        this.journalBizDate = journalBizDate;
    }

    public BigDecimal getBillAmt() {
        return billAmt;
    }

    public void setBillAmt(BigDecimal billAmt) {
        this.billAmt = billAmt;
    }

    public BigDecimal getJournalAmt() {
        return journalAmt;
    }

    public void setJournalAmt(BigDecimal journalAmt) {
        this.journalAmt = journalAmt;
    }
}
