/*
 * Example: stores a few payables bills and their ap_journal rows in the host stand-in, runs the
 * check for "ap" and prints one line a finding.
 */
import java.math.BigDecimal;
import java.sql.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.journal.CheckJournalService;
import kd.fi.arapcommon.journal.JournalCheckResult;

public class CheckJournalExample {
    public static void main(String[] args) {
        Date day = Date.valueOf("2026-01-10");
        // Bill 1 has two journals, bill 2 has none, bill 3 is dated a day after its journal.
        BusinessDataServiceHelper.save("ap_finapbill", bill(1L, "AP-001", day), bill(2L, "AP-002", day),
                bill(3L, "AP-003", Date.valueOf("2026-01-11")));
        // Journal 13 has no bill, and journal 12 is 90.00 where bill 1 is 100.00.
        BusinessDataServiceHelper.save("ap_journal", journal(11L, 1L, day, "100.00"), journal(12L, 1L, day, "90.00"),
                journal(13L, 9L, day, "50.00"), journal(14L, 3L, day, "100.00"));

        CheckJournalService service = new CheckJournalService(new Long[] { 100L }, Date.valueOf("2026-01-01"),
                Date.valueOf("2026-01-31"), "ap");
        for (JournalCheckResult result : service.check("ap")) {
            System.out.println(result.getErrorType() + " billType=" + result.getBillType() + " billNo="
                    + result.getBillNo() + " billId=" + result.getBillId() + " journalId=" + result.getJournalId()
                    + " billDate=" + result.getBillDate() + " journalBizDate=" + result.getJournalBizDate()
                    + " billAmt=" + result.getBillAmt() + " journalAmt=" + result.getJournalAmt()
                    + " supplement=" + result.getSupplement());
        }
    }

    static DynamicObject bill(long id, String billNo, Date bookDate) {
        return new DynamicObject().set("id", id).set("billno", billNo).set("bookdate", bookDate).set("org", 100L)
                .set("billstatus", "C").set("pricetaxtotal", new BigDecimal("100.00"))
                .set("pricetaxtotalbase", new BigDecimal("100.00"));
    }

    static DynamicObject journal(long id, long sourceBillId, Date bizDate, String amount) {
        return new DynamicObject().set("id", id).set("sourcebillid", sourceBillId).set("sourceentryid", 0L)
                .set("sourcebilltype", "ap_finapbill").set("bizdate", bizDate).set("org", 100L)
                .set("payableamt", new BigDecimal(amount)).set("localpayableamt", new BigDecimal(amount));
    }
}
