/*
 * The journals that a settlement record of one relation pushes.
 */
package kd.fi.arapcommon.journal.convert;

public class SrPushJournalSetting {
    /**
     * Journal entity of the record's main journal, with sourceentryid 0; null when none is pushed.
     */
    protected String mainJournalType;
    /**
     * Journal entity of the auxiliary journal pushed for each entry row, with the row's id as
     * sourceentryid; null when none is pushed.
     */
    protected String asstJournalType;

    public SrPushJournalSetting(String mainJournalType, String asstJournalType) {
        this.mainJournalType = mainJournalType;
        this.asstJournalType = asstJournalType;
    }

    public String getMainJournalType() {
        return mainJournalType;
    }

    public String getAsstJournalType() {
        return asstJournalType;
    }
}
