/*
 * Tests CheckJournalService against rows kept in the in-memory BusinessDataServiceHelper store.
 * Each test saves bills, settlement records and journals of org 1 dated within January 2026, runs
 * check for one app and compares the findings rendered as "errorType billType billId journalId".
 * The comparisons are on ordered lists, so they also fix the order in which findings are expected.
 * Helpers build rows from name/value pairs, where a later pair overrides an earlier one.
 */
package kd.fi.arapcommon.journal;

import static java.util.Arrays.asList;
import static kd.fi.arapcommon.enums.SettleRelationEnum.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullAndEmptySource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class CheckJournalServiceTest {
    protected static final Long[] ORGS = { 1L };
    protected static final Date START = Date.valueOf("2026-01-01");
    protected static final Date STOP = Date.valueOf("2026-01-31");

    /**
     * The store is static and shared by all tests, so it is emptied before each one; otherwise
     * rows of an earlier test would be read as extra bills or journals.
     */
    @BeforeEach
    void clearStore() {
        BusinessDataServiceHelper.clear();
    }

    @Test
    void billCompletenessAp() {
        // Bill 102's bookdate is overridden to 15:30 on the last day, which the test expects still
        // to fall in the window and to print as 2026-01-31; bill 103 has status A and is expected
        // to give no finding.
        save("ap_finapbill", bill(101, "bookdate"), bill(102, "bookdate", "bookdate", Timestamp.valueOf("2026-01-31 15:30:00")),
                bill(103, "bookdate", "billstatus", "A"));
        save("ap_journal", journal(1001, "ap_finapbill", 101, 0), journal(1002, "ap_finapbill", 101, 0),
                journal(1003, "ap_finapbill", 199, 0));
        List<JournalCheckResult> results = new CheckJournalService(ORGS, START, STOP, "ap").check("ap");
        // Two journals on bill 101 give one RepetitiveJournals finding naming the first journal,
        // bill 102 has none, and journal 1003 points at bill 199, which does not exist.
        assertEquals(asList("RepetitiveJournals ap_finapbill 101 1001", "NoJournal ap_finapbill 102 null",
                "NoSourceBill ap_finapbill null 1003"), render(results));
        assertEquals("1001,1002", results.get(0).getSupplement());
        assertEquals("2026-01-31", results.get(1).getBillDate());
    }

    @Test
    void cashBillCompletenessArKeepsPartReceivableBills() {
        // Only bills whose entry row has ispartreceivable true are expected to need a journal: 201
        // lacks one and is reported, 202 lacks one but is not, and 203 has journal 2003.
        save("cas_recbill", bill(201, "bookdate", "billstatus", "D", "entry", entries(recEntry(2011, true))),
                bill(202, "bookdate", "billstatus", "D", "entry", entries(recEntry(2021, false))),
                bill(203, "bookdate", "billstatus", "D", "entry", entries(recEntry(2031, true))));
        save("ar_journal", journal(2003, "cas_recbill", 203, 0));
        assertEquals(asList("NoJournal cas_recbill 201 null"), findings(new CheckJournalService(ORGS, START, STOP, "ar"), "ar"));
    }

    @Test
    void dateInconsistencyOfBillAndAdjustmentBill() {
        save("ap_finapbill", bill(301, "bookdate"));
        save("ap_adjexchbill", bill(302, "bizdate", "bizsystem", "AP"));
        // Each journal is dated one or two days after its bill's date field, bookdate for the
        // payable and bizdate for the adjustment bill.
        save("ap_journal", journal(3001, "ap_finapbill", 301, 0, "bizdate", Date.valueOf("2026-01-11")),
                journal(3002, "ap_adjexchbill", 302, 0, "bizdate", Date.valueOf("2026-01-12")));
        assertEquals(asList("DateInconsistency ap_finapbill 301 3001", "DateInconsistency ap_adjexchbill 302 3002"),
                findings(new CheckJournalService(ORGS, START, STOP, "ap"), "ap"));
    }

    @Test
    void amtInconsistencyOfBillCashBillAndAdjustmentBill() {
        save("ap_finapbill", bill(401, "bookdate", "pricetaxtotal", amt("100"), "pricetaxtotalbase", amt("100")));
        // Rows 4021 and 4022 are part payments, so the bill amount is 60 + 40 = 100; row 4023 is
        // not, and its 50 is left out.
        save("cas_paybill", bill(402, "bookdate", "billstatus", "D", "entry", entries(payEntry(4021, true, "60"),
                payEntry(4022, true, "40"), payEntry(4023, false, "50"))));
        save("ap_adjexchbill", bill(403, "bizdate", "bizsystem", "AP", "sourcebilltype", "ap_finapbill", "gainloss", amt("5")));
        // Journal 4001 agrees in payableamt but differs in localpayableamt, 100 against 90. The
        // cash bill's journals sum to 60 + 50 = 110 and are reported once, under the first journal
        // 4002. The adjustment bill's gainloss of 5 is compared with localpayableamt 6.
        save("ap_journal", journal(4001, "ap_finapbill", 401, 0, "payableamt", amt("100"), "localpayableamt", amt("90")),
                journal(4002, "cas_paybill", 402, 4021, "prepaidamt", amt("60"), "localprepaidamt", amt("60")),
                journal(4003, "cas_paybill", 402, 4022, "prepaidamt", amt("50"), "localprepaidamt", amt("50")),
                journal(4004, "ap_adjexchbill", 403, 0, "localpayableamt", amt("6")));
        List<JournalCheckResult> results = new CheckJournalService(ORGS, START, STOP, "ap").check("ap");
        assertEquals(asList("AmtInconsistency ap_finapbill 401 4001", "AmtInconsistency cas_paybill 402 4002",
                "AmtInconsistency ap_adjexchbill 403 4004"), render(results));
        assertEquals(asList("100/90", "100/110", "5/6"),
                results.stream().map(r -> r.getBillAmt() + "/" + r.getJournalAmt()).collect(Collectors.toList()));
    }

    @ParameterizedTest
    @ValueSource(strings = { "ap", "ar" })
    void settleRecordJournals(String app) {
        boolean ap = "ap".equals(app);
        String entity = app + "_settlerecord";
        String journalEntity = app + "_journal";
        SettleRelationEnum full = ap ? PAYABLE_PAYMENT : RECEIVABLE_RECEIPT;
        // Each record has one entry row whose id is the record id times ten plus one, such as 5011
        // for 501.
        save(entity, record(501, full, row("id", 5011L)), record(502, full, row("id", 5021L)),
                record(503, full, row("id", 5031L)), record(504, full, row("id", 5041L)),
                record(505, full, row("id", 5051L)), record(506, ap ? ESTIMATE_PAYABLE : ESTIMATE_RECEIVABLE, row("id", 5061L)),
                record(507, ap ? PAYABLE_RECEIVABLE : RECEIVABLE_PAYABLE, row("id", 5071L)));
        // Record 501 has its main journal and two for row 5011 (2 and 14); 502 lacks its main
        // journal; 503 has two main journals; 504 lacks row 5041's journal; 505 has an extra
        // journal 10 for row 5059, which the record does not have; 506 is an estimate write-off,
        // which pushes no row journal.
        save(journalEntity, journal(1, entity, 501, 0), journal(2, entity, 501, 5011), journal(3, entity, 502, 5021),
                journal(4, entity, 503, 0), journal(5, entity, 503, 0), journal(6, entity, 503, 5031),
                journal(7, entity, 504, 0), journal(8, entity, 505, 0), journal(9, entity, 505, 5051),
                journal(10, entity, 505, 5059), journal(11, entity, 506, 0), journal(12, entity, 507, 0),
                journal(14, entity, 501, 5011));
        // Record 507 offsets against the other side, so its row journal is saved in the other
        // app's journal entity, and the test expects no finding for it.
        save(ap ? "ar_journal" : "ap_journal", journal(13, entity, 507, 5071));
        // Findings on record headers are expected before those on entry rows, with none for record
        // 501's header or for 506's missing row journal.
        assertEquals(asList("RepetitiveJournals " + entity + " 503 4", "NoJournal " + entity + " 502 null",
                "RepetitiveJournals " + entity + " 5011 2", "NoJournal " + entity + " 5041 null",
                "NoSourceBill " + entity + " null 10"),
                findings(new CheckJournalService(ORGS, START, STOP, app), app));
    }

    @ParameterizedTest
    @NullAndEmptySource
    void counterpartyNarrowsBillsJournalsAndSettleRecords(String asstactType) {
        save("ap_finapbill", bill(601, "bookdate", "asstact", 7L, "asstacttype", "bd_supplier"),
                bill(602, "bookdate", "asstact", 8L, "asstacttype", "bd_supplier"));
        save("ap_journal", journal(6001, "ap_finapbill", 699, 0, "asstact", 70L),
                journal(6002, "ap_finapbill", 698, 0, "asstact", 80L));
        save("ap_settlerecord", record(611, PAYABLE_PAYMENT, row("id", 6111L, "asstactid", 7L, "asstacttype", "bd_supplier"),
                "mainasstactid", 8L, "mainasstacttype", "bd_supplier"),
                record(612, PAYABLE_PAYMENT, row("id", 6121L, "asstactid", 8L, "asstacttype", "bd_supplier"),
                        "mainasstactid", 8L, "mainasstacttype", "bd_supplier"));
        // With 7 as the first id list and 70 as the second, bill 602, journal 6002 and record 612
        // are expected to drop out. Record 611 stays because its entry row's asstactid is 7,
        // though its main counterparty is 8, and with both journals missing it gives one header
        // finding and one row finding. Null and empty asstactType are expected to give the same
        // result.
        CheckJournalService service = new CheckJournalService(ORGS, START, STOP, "ap", new Long[] { 7L },
                new Long[] { 70L }, asstactType);
        assertEquals(asList("NoJournal ap_finapbill 601 null", "NoSourceBill ap_finapbill null 6001",
                "NoJournal ap_settlerecord 611 null", "NoJournal ap_settlerecord 6111 null"), findings(service, "ap"));
    }

    protected static List<String> findings(CheckJournalService service, String app) {
        return render(service.check(app));
    }

    protected static List<String> render(List<JournalCheckResult> results) {
        // A null billId or journalId prints as "null", as in the expected strings.
        return results.stream().map(r -> r.getErrorType() + " " + r.getBillType() + " " + r.getBillId() + " " + r.getJournalId())
                .collect(Collectors.toList());
    }

    protected static void save(String entityName, DynamicObject... rows) {
        BusinessDataServiceHelper.save(entityName, rows);
    }

    protected static DynamicObject row(Object... keyValues) {
        return with(new DynamicObject(), keyValues);
    }

    /**
     * An audited bill of org 1 dated 2026-01-10 in dateField; more overrides or adds properties.
     */
    protected static DynamicObject bill(long id, String dateField, Object... more) {
        // The date goes into the named field, so one helper serves both bills dated by bookdate
        // and bills dated by bizdate.
        return with(row("id", id, "billno", "B" + id, dateField, Date.valueOf("2026-01-10"), "org", 1L, "billstatus", "C"), more);
    }

    protected static DynamicObject journal(long id, String billType, long sourceBillId, long sourceEntryId, Object... more) {
        // A sourceentryid of 0 marks a journal on a whole bill or on a record's header; an entry
        // row's id marks that row's journal.
        return with(row("id", id, "sourcebilltype", billType, "sourcebillid", sourceBillId, "sourceentryid", sourceEntryId,
                "bizdate", Date.valueOf("2026-01-10"), "org", 1L), more);
    }

    protected static DynamicObject record(long id, SettleRelationEnum relation, DynamicObject entry, Object... more) {
        return with(row("id", id, "billno", "SR" + id, "settlerelation", relation.getValue(),
                "settledate", Date.valueOf("2026-01-10"), "org", 1L, "entry", entries(entry)), more);
    }

    protected static DynamicObject recEntry(long id, boolean partReceivable) {
        // The nested row lets reads and filters follow the path e_receivingtype.ispartreceivable.
        return row("id", id, "e_settleorg", 1L, "e_receivingtype", row("ispartreceivable", partReceivable));
    }

    protected static DynamicObject payEntry(long id, boolean partPayment, String amount) {
        return row("id", id, "settleorg", 1L, "e_paymenttype", row("ispartpayment", partPayment),
                "e_payableamt", amt(amount), "e_payablelocamt", amt(amount));
    }

    protected static DynamicObject with(DynamicObject row, Object... more) {
        // more holds name/value pairs; an odd count fails on the missing value, and a name given
        // twice keeps its last value.
        for (int i = 0; i < more.length; i += 2) {
            row.set((String) more[i], more[i + 1]);
        }
        return row;
    }

    protected static DynamicObjectCollection entries(DynamicObject... rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addAll(asList(rows));
        return entries;
    }

    protected static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }
}
