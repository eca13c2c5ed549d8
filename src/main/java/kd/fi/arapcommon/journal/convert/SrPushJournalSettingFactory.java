/*
 * Tells for each settlement relation which journals its settlement records push.
 */
package kd.fi.arapcommon.journal.convert;

import kd.fi.arapcommon.enums.SettleRelationEnum;

public class SrPushJournalSettingFactory {
    /**
     * The main journal goes to the main bill's side and the auxiliary journals to the side of the
     * bills on the entry rows. A write-off of an estimate only lowers the estimate, so it pushes
     * no auxiliary journal.
     */
    public static SrPushJournalSetting getSetting(SettleRelationEnum settleRelation) {
        switch (settleRelation) {
            case PAYABLE_PAYMENT:
                return new SrPushJournalSetting("ap_journal", "ap_journal");
            case PAYABLE_RECEIVABLE:
                return new SrPushJournalSetting("ap_journal", "ar_journal");
            case ESTIMATE_PAYABLE:
                return new SrPushJournalSetting("ap_journal", null);
            case RECEIVABLE_RECEIPT:
                return new SrPushJournalSetting("ar_journal", "ar_journal");
            case RECEIVABLE_PAYABLE:
                return new SrPushJournalSetting("ar_journal", "ap_journal");
            case ESTIMATE_RECEIVABLE:
            default:
                return new SrPushJournalSetting("ar_journal", null);
        }
    }
}
