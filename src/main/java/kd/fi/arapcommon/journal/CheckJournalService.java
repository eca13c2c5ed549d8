/*
 * Checks that the journal rows of one application match the bills and settlement records they came
 * from, for a list of orgs and a date window. The app "ap" selects ap_journal, and any other app
 * selects ar_journal. check runs four passes in a fixed order. The first checks completeness per
 * bill (duplicate journals, bills without journals, journals without bills). The second does the
 * same for settlement records, split into main and auxiliary journals. The third compares business
 * dates and the fourth compares amounts. Every pass loads data through BusinessDataServiceHelper
 * with filters combined by buildFilters and appends JournalCheckResult rows to resultList. The
 * completeness passes also share idSet: getSourceBillIdList fills it and getNoJournalIdSet reads
 * it, so those calls must stay in that order.
 */
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.journal.convert.SrPushJournalSetting;
import kd.fi.arapcommon.journal.convert.SrPushJournalSettingFactory;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 检查流水数据
 */
public class CheckJournalService { 
    /**
     * Org ids used by every "org in" filter on bills and journals, and by the entry-level
     * settle-org filters of cas_paybill and cas_recbill.
     */
    protected Long[] orgIds;
    /**
     * Inclusive window bounds, normalized in the constructor; the same pair bounds each bill's own
     * date field and the journal bizdate.
     */
    protected Date startDate;
    protected Date stopDate;
    /**
     * Bill entity keys visited for "ap"; their order sets the order in which each pass adds its
     * findings.
     */
    protected static String[] apSourceEntityKeys = new String[] { "ap_finapbill", "ap_busbill", "ap_paidbill",
            "cas_paybill", "ap_adjexchbill" };
    /**
     * Bill entity keys visited for any other app, in the same order as the ap list.
     */
    protected static String[] arSourceEntityKeys = new String[] { "ar_finarbill", "ar_busbill", "ar_receivedbill",
            "cas_recbill", "ar_adjustexchbill" };
    /**
     * Collects every finding of every pass; nothing clears it, so a second check on the same
     * instance returns the earlier findings together with the new ones.
     */
    protected List<JournalCheckResult> resultList = new ArrayList<>();
    /**
     * Journal entity read by the bill passes; checkSettleRecord does not use it and reads both
     * journal entities instead.
     */
    protected String journalEntityKey;
    /**
     * Every journal source id that getSourceBillIdList has seen on this instance;
     * getNoJournalIdSet treats any bill id found here as having a journal. Ids are kept across
     * entity keys and across check calls.
     */
    protected HashSet<Long> idSet = new HashSet<>();
    /**
     * Counterparty ids matched against bill fields (payee, payer or asstact) and against the
     * settlement record counterparty fields; null or empty turns those filters off.
     */
    protected Long[] asstactIds;
    /**
     * Counterparty ids matched against the journal asstact field; journals are narrowed only by
     * this array and bills only by asstactIds.
     */
    protected Long[] asstactMasterIds;
    /**
     * Counterparty type matched on bills, journals and settlement records; null or empty turns
     * the type filters off.
     */
    protected String asstactType;

    /**
     * Passes null for all counterparty arguments, so every counterparty getter returns null and
     * buildFilters drops the filter.
     */
    public CheckJournalService(Long[] orgIds, Date startDate, Date stopDate, String app) {
        this(orgIds, startDate, stopDate, app, null, null, null);
    }

    public CheckJournalService(Long[] orgIds, Date startDate, Date stopDate, String app, 
            Long[] asstactIds, Long[] asstactMasterIds, String asstactType) {
        this.orgIds = orgIds;
        // Both bounds go through DateUtils.getDataFormat, with true for the start and false for
        // the stop, before any filter uses them. Bill dates placed in the date maps use the true
        // form as well.
        this.startDate = DateUtils.getDataFormat(startDate, true);
        this.stopDate = DateUtils.getDataFormat(stopDate, false);
        // Any app other than exactly "ap", null included, selects ar_journal.
        if ("ap".equals(app)) {
            this.journalEntityKey = "ap_journal";
        } else {
            this.journalEntityKey = "ar_journal";
        }
        this.asstactIds = asstactIds;
        this.asstactMasterIds = asstactMasterIds;
        this.asstactType = asstactType;
    }

    /**
     * Removes null entries so optional filters can be passed in every call; for example
     * (dateFilter, null, orgFilter) becomes a two-element array, and all nulls give an empty
     * array.
     */
    protected QFilter[] buildFilters(QFilter... filters) {
        List<QFilter> list = new ArrayList<>(filters.length);
        for (QFilter f : filters) {
            if (f != null) {
                list.add(f);
            }
        }
        return list.toArray(new QFilter[0]);
    }

    /**
     * Chooses the bill field that holds the counterparty: payee on ap_paidbill and cas_paybill,
     * payer on cas_recbill, and asstact on every other key, ar_receivedbill included. Returns null
     * when no ids were given.
     */
    protected QFilter getAsstactBillFilter(String sourceEntityKey) {
        if (asstactIds == null || asstactIds.length == 0) {
            return null;
        }
        if ("ap_paidbill".equals(sourceEntityKey) || "cas_paybill".equals(sourceEntityKey)) {
            return new QFilter("payee", "in", asstactIds);
        } else if ("cas_recbill".equals(sourceEntityKey)) {
            return new QFilter("payer", "in", asstactIds);
        } else {
            return new QFilter("asstact", "in", asstactIds);
        }
    }

    /**
     * Journals always hold the counterparty in asstact and are matched against asstactMasterIds,
     * not asstactIds.
     */
    protected QFilter getAsstactJournalFilter() {
        if (asstactMasterIds == null || asstactMasterIds.length == 0) {
            return null;
        }
        return new QFilter("asstact", "in", asstactMasterIds);
    }

    /**
     * Splits by entity key the same way as getAsstactBillFilter: payeetype, payertype or
     * asstacttype.
     */
    protected QFilter getAsstactTypeBillFilter(String sourceEntityKey) {
        if (asstactType == null || asstactType.isEmpty()) {
            return null;
        }
        if ("ap_paidbill".equals(sourceEntityKey) || "cas_paybill".equals(sourceEntityKey)) {
            return new QFilter("payeetype", "=", asstactType);
        } else if ("cas_recbill".equals(sourceEntityKey)) {
            return new QFilter("payertype", "=", asstactType);
        } else {
            return new QFilter("asstacttype", "=", asstactType);
        }
    }

    protected QFilter getAsstactTypeJournalFilter() {
        if (asstactType == null || asstactType.isEmpty()) {
            return null;
        }
        return new QFilter("asstacttype", "=", asstactType);
    }

    /**
     * The bill keys follow this argument, but the journal entity was fixed by the constructor's
     * app argument, so the two must agree or ap bills get paired with ar_journal. Returns the
     * instance's own resultList, not a copy.
     */
    public List<JournalCheckResult> check(String app) {
        if ("ap".equals(app)) {
            // 校验应付单、应付调汇、实付单数据完整性
            checkApBills();
            // 校验应付结算记录数据完整性
            // Settlement records use a fixed entity key per side, and the relations from
            // SettleRelationEnum limit which records are loaded.
            checkSettleRecord(SettleRelationEnum.getApSettleRelation(), "ap_settlerecord");
            // 校验单据与流水业务日期一致性
            checkBizDateConsistency(app);
            // 校验单据与流水金额一致性
            checkAmtConsistency(app);
            return resultList;
        } else {
            // 校验应收单、应收调汇、实收单的数据完整性
            checkArBills();
            // 校验应收结算记录数据完整性
            checkSettleRecord(SettleRelationEnum.getArSettleRelation(), "ar_settlerecord");
            // 校验单据与流水业务日期一致性
            checkBizDateConsistency(app);
            // 校验单据与流水金额一致性
            checkAmtConsistency(app);
            return resultList;
        }
    }

    protected void checkApBills() {
        // 校验应付单、应付调汇、实付单数据完整性
        for (String sourceEntityKey : apSourceEntityKeys) {
            checkBizBills(sourceEntityKey);
        }
    }

    /**
     * check ignores the returned list; the findings are already in resultList.
     */
    protected List<JournalCheckResult> checkArBills() {
        // 校验应收单、应收调汇、实收单数据完整性
        for (String sourceEntityKey : arSourceEntityKeys) {
            checkBizBills(sourceEntityKey);
        }
        return resultList;
    }

    /**
     * Runs the completeness check for one bill entity. It loads bills by their own date field,
     * status, org, counterparty, bizsystem (adjustment bills) and partial-settlement flag (cas
     * bills). It then loads every journal with this sourcebilltype in the org and bizdate window
     * and hands both sets to the three error builders.
     */
    protected void checkBizBills(String sourceEntityKey) {
        QFilter billStatusFilter = null;
        // 审核状态为C为审核，D为已付款 或 已收款
        if ("cas_paybill".equals(sourceEntityKey) || "cas_recbill".equals(sourceEntityKey)) {
            billStatusFilter = new QFilter("billstatus", "=", "D");
        } else {
            billStatusFilter = getBillStatusFilter(false);
        }
        String billDateField = getBillDateField(sourceEntityKey);
        DynamicObject[] bizBills = BusinessDataServiceHelper.load(sourceEntityKey, "id,billno," + billDateField,
                this.buildFilters(getBillDateFilter(billDateField), billStatusFilter, getBillOrgFilter(sourceEntityKey), getAsstactBillFilter(sourceEntityKey), getAsstactTypeBillFilter(sourceEntityKey), getAdjExchBizSystemFilter(sourceEntityKey), getCasBillSettleFilter(sourceEntityKey)));
        // With no bills, the method returns before journals are loaded, so orphan journals of this
        // key are not reported either.
        if (ObjectUtils.isEmpty(bizBills)) {
            return;
        }
        // Bill ids in load order, used both to detect bills without journals and journals without
        // bills.
        Long[] billIds = getIds(bizBills, "id");
        // 从流水中找这些单据的流水
        QFilter billTypeFilter = new QFilter("sourcebilltype", "=", sourceEntityKey);
        DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntityKey, "id,sourcebillid,sourceentryid,bizdate",
                this.buildFilters(getOrgFilter(), getJournalDateFilter(), billTypeFilter, getAsstactJournalFilter(), getAsstactTypeJournalFilter()));
        // Parallel to journals: sourceBillIds[i] is the sourcebillid of journals[i], and
        // getSourceBillIdList relies on that when it reads sourceentryid at the same index.
        Long[] sourceBillIds = getIds(journals, "sourcebillid");

        // 构建单据Id -> 单据日期的映射
        Map<Long, Date> billDateMap = new HashMap<>(bizBills.length * 4 / 3 + 1);
        for (DynamicObject bill : bizBills) {
            Date billDate = bill.getDate(billDateField);
            if (billDate != null) {
                billDateMap.put(bill.getLong("id"), DateUtils.getDataFormat(billDate, true));
            }
        }

        // 构建流水中sourcebillid -> bizdate的映射
        Map<Long, Date> journalBizDateMap = new HashMap<>(journals.length * 4 / 3 + 1);
        // A later journal with the same sourcebillid overwrites an earlier one, so the map keeps
        // the bizdate of the last journal loaded for each bill.
        for (DynamicObject journal : journals) {
            journalBizDateMap.put(journal.getLong("sourcebillid"), journal.getDate("bizdate"));
        }

        //单据历史流水是否存在重复.
        this.repetitiveError(sourceEntityKey, bizBills, journals, sourceBillIds, billDateMap, journalBizDateMap);
        //检查单据对应的流水是否存在.
        this.noJournalError(sourceEntityKey, bizBills, billIds, billDateMap);
        //检查单据相关的历史流水是否存在原始单据.
        this.noBizBillError(sourceEntityKey, billIds, journals, sourceBillIds, journalBizDateMap);
    }

    /**
     * Checks settlement records of one entity against their journals. Both ap_journal and
     * ar_journal are read with sourcebilltype equal to the record entity and merged into one list.
     */
    protected void checkSettleRecord(SettleRelationEnum[] settleRelations, String sourceEntityKey) {
        DynamicObject[] apJournals = BusinessDataServiceHelper.load("ap_journal", "id,sourcebillid,sourceentryid",
                this.buildFilters(new QFilter("sourcebilltype", "=", sourceEntityKey), getJournalDateFilter(), getOrgFilter(), getAsstactJournalFilter(), getAsstactTypeJournalFilter()));
        DynamicObject[] arJournals = BusinessDataServiceHelper.load("ar_journal", "id,sourcebillid,sourceentryid",
                this.buildFilters(new QFilter("sourcebilltype", "=", sourceEntityKey), getJournalDateFilter(), getOrgFilter(), getAsstactJournalFilter(), getAsstactTypeJournalFilter()));
        List<DynamicObject> journals = new LinkedList<>();
        journals.addAll(Arrays.asList(apJournals));
        journals.addAll(Arrays.asList(arJournals));

        //查询结算记录
        DynamicObject[] settleRecords;
        // The relation filter and the settledate window apply in both branches below.
        QFilter relationFilter = new QFilter("settlerelation", "in", Arrays.stream(settleRelations).map(SettleRelationEnum::getValue).toArray(String[]::new));
        // With counterparty ids, record ids are gathered from two queries, one on the main
        // counterparty and one on entry counterparties, and their union is reloaded by id. A
        // record matching through either field is kept once.
        boolean hasAsstactFilter = asstactIds != null && asstactIds.length > 0;
        if (hasAsstactFilter) {
            // 按往来户过滤：先按主表往来户找出满足条件的结算记录
            DynamicObjectCollection mainMatches = QueryServiceHelper.query(sourceEntityKey, "id",
                    this.buildFilters(relationFilter, getOrgFilter(), getBillDateFilter("settledate"),
                            new QFilter("mainasstactid", "in", asstactIds),
                            asstactType != null && !asstactType.isEmpty() ? new QFilter("mainasstacttype", "=", asstactType) : null));
            // 再按明细往来户找出满足条件的结算记录
            DynamicObjectCollection auxMatches = QueryServiceHelper.query(sourceEntityKey, "id",
                    this.buildFilters(relationFilter, getOrgFilter(), getBillDateFilter("settledate"),
                            new QFilter("entry.asstactid", "in", asstactIds),
                            asstactType != null && !asstactType.isEmpty() ? new QFilter("entry.asstacttype", "=", asstactType) : null));
            // Merge with LinkedHashSet to deduplicate while preserving order
            Set<Long> settleIds = new LinkedHashSet<>();
            for (DynamicObject obj : mainMatches) {
                settleIds.add(obj.getLong("id"));
            }
            for (DynamicObject obj : auxMatches) {
                settleIds.add(obj.getLong("id"));
            }
            // When neither query finds a record, the method returns before any journal is looked
            // at, so this entity gets no finding at all.
            if (settleIds.isEmpty()) {
                return;
            }
            // 加载含 entry 明细的数据包，与辅助流水 entry 行一一对应
            settleRecords = BusinessDataServiceHelper.load(sourceEntityKey,
                    "id,settlerelation,billno,entry",
                    new QFilter[]{new QFilter("id", "in", settleIds.toArray(new Long[0]))});
        } else {
            // Without counterparty ids the records load directly; the counterparty type is then
            // applied to the journals only.
            settleRecords = BusinessDataServiceHelper.load(sourceEntityKey,
                    "id,settlerelation,billno,entry",
                    new QFilter[]{relationFilter, getOrgFilter(), getBillDateFilter("settledate")});
        }

        // 构建结算记录ID -> 关系的映射
        Map<Long, String> settleRecordRelationMap = new HashMap<>(settleRecords.length * 4 / 3 + 1);
        List<DynamicObject> settleRecordsToCheck = new LinkedList<>();
        // 辅助流水 entry 行 ID 的完整列表（按 entry 行粒度，与 sourceentryid 一一对应）
        List<Object> asstEntryIdList = new ArrayList<>(settleRecords.length);
        List<DynamicObject> asstEntryList = new ArrayList<>(settleRecords.length);
        // 构造数据包
        for (DynamicObject settleRecord : settleRecords) {
            String relation = settleRecord.getString("settlerelation");
            settleRecordRelationMap.put(settleRecord.getLong("id"), relation);
            // The relation's push setting decides which journals a record should have. A main
            // journal type puts the record on the main-journal list. An auxiliary type adds the
            // primary key of each of its entry rows to the auxiliary id list. A relation value
            // missing from SettleRelationEnum throws IllegalArgumentException and stops the whole
            // check.
            SrPushJournalSetting setting = getRelationSetting(relation);
            if (setting.getMainJournalType() != null) {
                settleRecordsToCheck.add(settleRecord);//只需要检查主流水有的结算记录
            }
            if (setting.getAsstJournalType() != null) {
                // 加载明细行 IDs，用于匹配辅助流水的 sourceentryid
                DynamicObjectCollection settleRecordEntries = settleRecord.getDynamicObjectCollection("entry");
                for (DynamicObject settleRecordEntry : settleRecordEntries) {
                    asstEntryIdList.add(settleRecordEntry.getPkValue());
                    asstEntryList.add(settleRecordEntry);
                }
            }
        }

        // 按sourceentryid分组流水
        List<DynamicObject> mainJournalList = new ArrayList<>(journals.size());
        List<DynamicObject> asstJournalList = new ArrayList<>(journals.size());

        // Journals are split by sourceentryid: zero means a main journal, anything else an
        // auxiliary journal tied to an entry row. A journal whose sourcebillid is not a loaded
        // record, or whose relation lacks the matching journal type, is dropped and takes part in
        // no check.
        for (DynamicObject journal : journals) {
            // 流水的来源单据id
            Long sourceBillId = journal.getLong("sourcebillid");
            String relation = settleRecordRelationMap.get(sourceBillId);
            if (relation == null) {
                continue;
            }

            SrPushJournalSetting setting = getRelationSetting(relation);
            if (journal.getLong("sourceentryid") == 0) {
                if (setting.getMainJournalType() != null) {
                    mainJournalList.add(journal);
                }
            } else {
                if (setting.getAsstJournalType() != null) {
                    asstJournalList.add(journal);
                }
            }
        }

        // 检查主流水
        DynamicObject[] mainJournals = mainJournalList.toArray(new DynamicObject[0]);
        Long[] mainSourceBillIds = getIds(mainJournals, "sourcebillid");
        // Empty maps are passed because no dates are gathered for settlement records, so these
        // results leave bill date and journal bizdate unset.
        Map<Long, Date> emptyBillDateMap = new HashMap<>();
        Map<Long, Date> emptyJournalBizDateMap = new HashMap<>();

        // Same order as in checkBizBills: repetitiveError runs first so idSet holds the main
        // journals' record ids before noJournalError reads it.
        repetitiveError(sourceEntityKey, settleRecordsToCheck.toArray(new DynamicObject[0]), mainJournals, mainSourceBillIds, emptyBillDateMap, emptyJournalBizDateMap);
        noJournalError(sourceEntityKey, settleRecordsToCheck.toArray(new DynamicObject[0]), getIds(settleRecordsToCheck.toArray(new DynamicObject[0]), "id"), emptyBillDateMap);
        noBizBillError(sourceEntityKey, getIds(settleRecordsToCheck.toArray(new DynamicObject[0]), "id"), mainJournals, mainSourceBillIds, emptyJournalBizDateMap);

        // 检查辅助流水
        DynamicObject[] asstJournals = asstJournalList.toArray(new DynamicObject[0]);
        // sourceentryid 存的是结算记录 entry 行的 ID，按 entry 行 ID 匹配
        Long[] asstSourceEntryIds = getIds(asstJournals, "sourceentryid");
        // entry 行 PK，对应 sourceentryid
        Long[] asstEntryIds = asstEntryIdList.toArray(new Long[0]);
        repetitiveError(sourceEntityKey, settleRecordsToCheck.toArray(new DynamicObject[0]), asstJournals, asstSourceEntryIds, emptyBillDateMap, emptyJournalBizDateMap);
        noJournalError(sourceEntityKey, asstEntryList.toArray(new DynamicObject[0]), asstEntryIds, emptyBillDateMap);
        noBizBillError(sourceEntityKey, asstEntryIds, asstJournals, asstSourceEntryIds, emptyJournalBizDateMap);
    }
    
    /**
     * Per-instance cache from relation value to setting, filled on first use and never emptied.
     */
    protected Map<String,SrPushJournalSetting> relationSettingCache = new HashMap<>();
    /**
     * On a cache miss, scans SettleRelationEnum.values() for a value equal to relation and caches
     * the factory's setting for it.
     */
    protected SrPushJournalSetting getRelationSetting(String relation) {
        SrPushJournalSetting srPushJournalSetting = relationSettingCache.get(relation);
        if (srPushJournalSetting != null){
            return srPushJournalSetting;
        }
        for (SettleRelationEnum settleRelation : SettleRelationEnum.values()){
            if (settleRelation.getValue().equals(relation)){
                srPushJournalSetting = SrPushJournalSettingFactory.getSetting(settleRelation);
                relationSettingCache.put(relation,srPushJournalSetting);
                return srPushJournalSetting;
            }
        }
        throw new IllegalArgumentException("relation does not exist");
    }
    
    /**
     * 校验单据与历史流水的业务日期一致性
     */
    protected void checkBizDateConsistency(String app) {
        String[] sourceEntityKeys = "ap".equals(app) ? apSourceEntityKeys : arSourceEntityKeys;

        for (String sourceEntityKey : sourceEntityKeys) {
            // 调汇单：业务日期在 bizdate 字段
            if ("ap_adjexchbill".equals(sourceEntityKey) || "ar_adjustexchbill".equals(sourceEntityKey)) {
                checkAdjExchBillBizDate(sourceEntityKey, journalEntityKey);
                continue;
            }
            
            // 跳过结算记录
            if ("ap_settlerecord".equals(sourceEntityKey) || "ar_settlerecord".equals(sourceEntityKey)){
                continue;
            }
            
            String billDateField = getBillDateField(sourceEntityKey);
            // Cas bills need status D and others C. The partial-settlement filter applies to cas
            // bills, but bizsystem is not filtered because adjustment bills never reach this
            // point.
            QFilter billStatusFilter = getBillStatusFilterForCheck(sourceEntityKey);
            // 查询单据及其日期字段
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(sourceEntityKey, 
                    "id,billno," + billDateField,
                    this.buildFilters(getBillDateFilter(billDateField), billStatusFilter, getBillOrgFilter(sourceEntityKey), getAsstactBillFilter(sourceEntityKey), getAsstactTypeBillFilter(sourceEntityKey), getCasBillSettleFilter(sourceEntityKey)));
            // Bill types with no bill in the window are skipped without loading journals.
            if (ObjectUtils.isEmpty(bizBills)) {
                continue;
            }

            QFilter billTypeFilter = new QFilter("sourcebilltype", "=", sourceEntityKey);
            DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntityKey, "id,sourcebillid,bizdate",
                    this.buildFilters(getOrgFilter(), getJournalDateFilter(), billTypeFilter, getAsstactJournalFilter(), getAsstactTypeJournalFilter()));

            // 对于每一个业务单据，比较所有匹配流水的业务日期
            for (DynamicObject bill : bizBills) {
                Date billDate = bill.getDate(billDateField);
                if (billDate == null){
                    continue;
                }
                // Both dates go through the same getDataFormat(..., true) normalization before
                // compareTo, so only differences that remain after normalization are reported.
                Date normalizedBillDate = DateUtils.getDataFormat(billDate, true);
                for (DynamicObject journal : journals) {
                    if (bill.getLong("id") != journal.getLong("sourcebillid")){
                        continue;
                    }
                    Date journalBizDate = journal.getDate("bizdate");
                    // A journal with no bizdate is skipped, not reported.
                    if (journalBizDate == null){
                        continue;
                    }
                    Date normalizedJournalBizDate = DateUtils.getDataFormat(journalBizDate, true);
                    if (normalizedBillDate.compareTo(normalizedJournalBizDate) != 0) {
                        JournalCheckResult result = new JournalCheckResult();
                        result.setBillType(sourceEntityKey);
                        result.setBillNo(bill.getString("billno"));
                        result.setErrorType("DateInconsistency");
                        result.setBillId(bill.getLong("id"));
                        result.setJournalId(journal.getLong("id"));
                        result.setBillDate(DateUtils.formatString(normalizedBillDate, "yyyy-MM-dd"));
                        result.setJournalBizDate(DateUtils.formatString(normalizedJournalBizDate, "yyyy-MM-dd"));
                        result.setSupplement(ResManager.loadKDString("单据记账日期与流水业务日期不一致", "CheckJournalService_0",
                                "fi-arapcommon", new Object[0]));
                        resultList.add(result);
                    }
                }
            }
        }
    }

    /**
     * 校验单据与流水的金额一致性
     */
    protected void checkAmtConsistency(String app) {
        String[] sourceEntityKeys = "ap".equals(app) ? apSourceEntityKeys : arSourceEntityKeys;

        for (String sourceEntityKey : sourceEntityKeys) {
            // 跳过结算记录
            if ("ap_settlerecord".equals(sourceEntityKey) || "ar_settlerecord".equals(sourceEntityKey)) {
                continue;
            }
            
            // 收款单/付款单：金额在 entry 中，使用明细求和比较
            if ("cas_recbill".equals(sourceEntityKey) || "cas_paybill".equals(sourceEntityKey)) {
                checkCasBillAmtConsistency(sourceEntityKey, app, journalEntityKey);
                continue;
            }
            
            // 调汇单：金额在 gainloss 字段，需要根据 sourcebilltype 找到对应的流水金额字段
            if ("ap_adjexchbill".equals(sourceEntityKey) || "ar_adjustexchbill".equals(sourceEntityKey)) {
                checkAdjExchBillAmtConsistency(sourceEntityKey, app, journalEntityKey);
                continue;
            }
            
            // 根据单据类型获取需要比较的金额字段
            String[] billAmtFields = getBillAmtFields(sourceEntityKey, app);
            String[] journalAmtFields = getJournalAmtFields(sourceEntityKey, app);
            
            // Keys with no mapping for this app are skipped, for example an ar key checked with
            // app "ap".
            if (billAmtFields == null || journalAmtFields == null) {
                continue;
            }
            
            QFilter billStatusFilter = getBillStatusFilterForCheck(sourceEntityKey);
            // 构建单据字段查询
            StringBuilder billSelectors = new StringBuilder("id,billno");
            for (String field : billAmtFields) {
                billSelectors.append(",").append(field);
            }
            // Bills are filtered here by the header org through getOrgFilter, without the
            // bizsystem or partial-settlement filters that checkBizBills uses.
            DynamicObject[] bizBills = BusinessDataServiceHelper.load(sourceEntityKey, billSelectors.toString(),
                    this.buildFilters(getBillDateFilter(getBillDateField(sourceEntityKey)), billStatusFilter, getOrgFilter(), getAsstactBillFilter(sourceEntityKey), getAsstactTypeBillFilter(sourceEntityKey)));
            if (ObjectUtils.isEmpty(bizBills)) {
                continue;
            }

            // 构建流水字段查询
            StringBuilder journalSelectors = new StringBuilder("id,sourcebillid");
            for (String field : journalAmtFields) {
                journalSelectors.append(',').append(field);
            }
            QFilter billTypeFilter = new QFilter("sourcebilltype", "=", sourceEntityKey);
            DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntityKey, journalSelectors.toString(),
                    this.buildFilters(getOrgFilter(), getJournalDateFilter(), billTypeFilter, getAsstactJournalFilter(), getAsstactTypeJournalFilter()));

            // 逐个比较匹配流水的金额，每个单据只记录一次不一致
            Set<Long> checkedBillIds = new HashSet<>();
            for (DynamicObject bill : bizBills) {
                Long billId = bill.getLong("id");
                if (checkedBillIds.contains(billId)) {
                    continue; // 已经检查过这个单据
                }
                for (DynamicObject journal : journals) {
                    if (billId != journal.getLong("sourcebillid")){
                        continue;
                    }
                    // 比较所有金额字段
                    for (int i = 0; i < billAmtFields.length; i++) {
                        BigDecimal billAmt = bill.getBigDecimal(billAmtFields[i]);
                        BigDecimal journalAmt = journal.getBigDecimal(journalAmtFields[i]);
                        
                        // A null amount on either side skips that field instead of counting as a
                        // difference.
                        if (billAmt != null && journalAmt != null && billAmt.compareTo(journalAmt) != 0) {
                            JournalCheckResult result = new JournalCheckResult();
                            result.setBillType(sourceEntityKey);
                            result.setBillNo(bill.getString("billno"));
                            result.setErrorType("AmtInconsistency");
                            result.setBillId(billId);
                            result.setJournalId(journal.getLong("id"));
                            result.setBillAmt(billAmt);
                            result.setJournalAmt(journalAmt);
                            result.setSupplement(String.format(
                                    ResManager.loadKDString("单据金额(%1$s)与流水金额(%2$s)不一致",
                                            "CheckJournalService_1", "fi-arapcommon", new Object[0]),
                                    billAmt, journalAmt));
                            resultList.add(result);
                            checkedBillIds.add(billId); // 标记已检查
                            break; // 只记录一次该单据的金额不一致
                        }
                    }
                    // Leaves the journal loop once the field loop has reported this bill.
                    if (checkedBillIds.contains(billId)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * 校验调汇单与流水的金额一致性（特殊处理：根据 sourcebilltype 找到对应的流水金额字段）
     * 调汇单的 gainloss 金额对应：
     * - ap_busbill -> ap_journal.localestimatedamt
     * - ap_finapbill -> ap_journal.localpayableamt
     * - cas_paybill -> ap_journal.localprepaidamt
     * - ap_paidbill -> ap_journal.localprepaidamt
     * - ar_busbill -> ar_journal.localestimatedamt
     * - ar_finarbill -> ar_journal.localreceivableamt
     * - cas_recbill -> ar_journal.localreceivedamt
     * - ar_receivedbill -> ar_journal.localreceivedamt
     */
    protected void checkAdjExchBillAmtConsistency(String sourceEntityKey, String app, String journalEntity) {
        QFilter billStatusFilter = getBillStatusFilterForCheck(sourceEntityKey);
        DynamicObject[] bizBills = BusinessDataServiceHelper.load(sourceEntityKey, 
                "id,billno,gainloss,sourcebilltype",
                this.buildFilters(getBillDateFilter(getBillDateField(sourceEntityKey)), billStatusFilter, getOrgFilter(), getAsstactBillFilter(sourceEntityKey), getAsstactTypeBillFilter(sourceEntityKey), getAdjExchBizSystemFilter(sourceEntityKey)));
        if (ObjectUtils.isEmpty(bizBills)) {
            return;
        }

        // 获取所有可能的流水金额字段
        String allAmtFields = "ap".equals(app) 
                ? "id,sourcebillid,localestimatedamt,localpayableamt,localprepaidamt"
                : "id,sourcebillid,localestimatedamt,localreceivableamt,localreceivedamt";
        QFilter billTypeFilter = new QFilter("sourcebilltype", "=", sourceEntityKey);
        DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, allAmtFields,
                this.buildFilters(getOrgFilter(), getJournalDateFilter(), billTypeFilter, getAsstactJournalFilter(), getAsstactTypeJournalFilter()));

        // 建立流水的映射关系，同一sourcebillid保留最后一条流水
        Map<Long, DynamicObject> journalMap = new HashMap<>(journals.length * 4 / 3 + 1);
        for (DynamicObject journal : journals) {
            journalMap.put(journal.getLong("sourcebillid"), journal);
        }

        // 对于每一个业务单据，比较映射中对应流水的金额
        Set<Long> checkedBillIds = new HashSet<>();
        for (DynamicObject bill : bizBills) {
            Long billId = bill.getLong("id");
            if (checkedBillIds.contains(billId)) {
                continue; // 已经检查过这个单据
            }
            // Bills without a journal in the window are skipped here; this method reports only
            // differing amounts.
            DynamicObject journal = journalMap.get(billId);
            if (journal == null) {
                continue;
            }
            
            // 找到 sourcebilltype 对应的流水金额字段
            String srcBillType = bill.getString("sourcebilltype");
            // A bill whose sourcebilltype has no mapping is skipped, so it is never compared.
            String journalAmtField = getJournalAmtFieldBySourceBillType(srcBillType, app);
            if (journalAmtField == null) {
                continue;
            }
            
            BigDecimal billAmt = bill.getBigDecimal("gainloss");
            BigDecimal journalAmt = journal.getBigDecimal(journalAmtField);
            
            // The bill is reported only when both amounts are present and compareTo finds them
            // unequal, so scale alone (100.0 vs 100.00) does not count.
            if (billAmt != null && journalAmt != null && billAmt.compareTo(journalAmt) != 0) {
                JournalCheckResult result = new JournalCheckResult();
                result.setBillType(sourceEntityKey);
                result.setBillNo(bill.getString("billno"));
                result.setErrorType("AmtInconsistency");
                result.setBillId(billId);
                result.setJournalId(journal.getLong("id"));
                result.setBillAmt(billAmt);
                result.setJournalAmt(journalAmt);
                result.setSupplement(String.format(
                        ResManager.loadKDString("单据金额(%1$s)与流水金额(%2$s)不一致", "CheckJournalService_1",
                                "fi-arapcommon", new Object[0]),
                        billAmt, journalAmt));
                resultList.add(result);
                checkedBillIds.add(billId); // 标记已检查
            }
        }
    }

    /**
     * 根据调汇单的 sourcebilltype 获取对应的流水金额字段名
     */
    private String getJournalAmtFieldBySourceBillType(String sourceBillType, String app) {
        // Returns the same column for both apps; for example ap_busbill and ar_busbill both give
        // localestimatedamt.
        if (sourceBillType == null) {
            return null;
        }
        switch (sourceBillType) {
            case "ap_busbill":
            case "ar_busbill":
                return "localestimatedamt";
            case "ap_finapbill":
                return "localpayableamt";
            case "ar_finarbill":
                return "localreceivableamt";
            case "cas_paybill":
            case "ap_paidbill":
                return "localprepaidamt";
            case "cas_recbill":
            case "ar_receivedbill":
                return "localreceivedamt";
            default:
                return null;
        }
    }

    /**
     * 校验调汇单与流水的业务日期一致性（根据 bizsystem 判断）
     */
    protected void checkAdjExchBillBizDate(String sourceEntityKey, String journalEntity) {
        DynamicObject[] adjExchBills = BusinessDataServiceHelper.load(sourceEntityKey, 
                "id,billno,bizdate,gainloss",
                this.buildFilters(getBillDateFilter("bizdate"), getBillStatusFilter(false), getOrgFilter(), getAsstactBillFilter(sourceEntityKey), getAsstactTypeBillFilter(sourceEntityKey), getAdjExchBizSystemFilter(sourceEntityKey)));
        if (ObjectUtils.isEmpty(adjExchBills)) {
            return;
        }

        QFilter billTypeFilter = new QFilter("sourcebilltype", "=", sourceEntityKey);
        DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, "id,sourcebillid,bizdate",
                this.buildFilters(getOrgFilter(), getJournalDateFilter(), billTypeFilter, getAsstactJournalFilter(), getAsstactTypeJournalFilter()));

        // 比较每个调汇单与其所有匹配流水的业务日期
        for (DynamicObject bill : adjExchBills) {
            // Adjustment bills without a bizdate are skipped.
            Date billDate = bill.getDate("bizdate");
            if (billDate == null){
                continue;
            }
            Date normalizedBillDate = DateUtils.getDataFormat(billDate, true);
            for (DynamicObject journal : journals) {
                if (bill.getLong("id") != journal.getLong("sourcebillid")){
                    continue;
                }
                Date journalBizDate = journal.getDate("bizdate");
                if (journalBizDate == null){
                    continue;
                }
                Date normalizedJournalBizDate = DateUtils.getDataFormat(journalBizDate, true);
                if (normalizedBillDate.compareTo(normalizedJournalBizDate) != 0) {
                    JournalCheckResult result = new JournalCheckResult();
                    result.setBillType(sourceEntityKey);
                    result.setBillNo(bill.getString("billno"));
                    result.setErrorType("DateInconsistency");
                    result.setBillId(bill.getLong("id"));
                    result.setJournalId(journal.getLong("id"));
                    result.setBillDate(DateUtils.formatString(normalizedBillDate, "yyyy-MM-dd"));
                    result.setJournalBizDate(DateUtils.formatString(normalizedJournalBizDate, "yyyy-MM-dd"));
                    result.setSupplement(ResManager.loadKDString("调汇单记账日期与流水业务日期不一致", "CheckJournalService_2",
                            "fi-arapcommon", new Object[0]));
                    resultList.add(result);
                }
            }
        }
    }

    // ===== 辅助方法 =====

    /**
     * 获取单据的日期字段名
     */
    protected String getBillDateField(String sourceEntityKey) {
        if ("cas_paybill".equals(sourceEntityKey) || "cas_recbill".equals(sourceEntityKey)) {
            // 收款单/付款单：bookdate
            return "bookdate";
        } else if ("ap_adjexchbill".equals(sourceEntityKey) || "ar_adjustexchbill".equals(sourceEntityKey)) {
            // 调汇：bizdate
            return "bizdate";
        } else if ("ap_paidbill".equals(sourceEntityKey) || "ar_receivedbill".equals(sourceEntityKey)) {
            // 实付/实收：bizdate
            return "bizdate";
        } else {
            // 应付/应收及其他单据：bookdate
            return "bookdate";
        }
    }

    /**
     * 获取单据的金额字段列表
     * 返回格式：[总金额字段, 本位币金额字段]
     */
    protected String[] getBillAmtFields(String sourceEntityKey, String app) {
        if ("ap_finapbill".equals(sourceEntityKey)) {
            return new String[] { "pricetaxtotal", "pricetaxtotalbase" };
        } else if ("ap_busbill".equals(sourceEntityKey)) {
            return new String[] { "pricetaxtotal", "pricetaxtotalbase" };
        } else if ("ap_paidbill".equals(sourceEntityKey)) {
            return new String[] { "actpayamt", "localamt" };
        } else if ("cas_paybill".equals(sourceEntityKey)) {
            return new String[] { "actpayamt", "localamt" };
        } else if ("ap_adjexchbill".equals(sourceEntityKey)) {
            return new String[] { "gainloss" };
        } else if ("ar_finarbill".equals(sourceEntityKey)) {
            return new String[] { "recamount", "reclocalamt" };
        } else if ("ar_busbill".equals(sourceEntityKey)) {
            return new String[] { "recamount", "reclocalamt" };
        } else if ("ar_receivedbill".equals(sourceEntityKey)) {
            return new String[] { "recamount", "localamount" };
        } else if ("cas_recbill".equals(sourceEntityKey)) {
            return new String[] { "actrecamt", "localamt" };
        } else if ("ar_adjustexchbill".equals(sourceEntityKey)) {
            return new String[] { "gainloss" };
        }
        return null;
    }

    /**
     * 获取收款单/付款单的明细行金额字段列表
     * 收款单：e_receivablelocamt（单据面本位币），e_receivableamt（原币）
     * 付款单：e_payablelocamt（单据面本位币），e_payableamt（原币）
     */
    protected String[] getBillEntryAmtFields(String sourceEntityKey) {
        if ("cas_recbill".equals(sourceEntityKey)) {
            return new String[] { "e_receivableamt", "e_receivablelocamt" };
        } else if ("cas_paybill".equals(sourceEntityKey)) {
            return new String[] { "e_payableamt", "e_payablelocamt" };
        }
        return null;
    }

    /**
     * 校验收款单/付款单与流水的金额一致性（金额在 entry 中，使用明细求和比较）
     */
    protected void checkCasBillAmtConsistency(String sourceEntityKey, String app, String journalEntity) {
        String[] entryAmtFields = getBillEntryAmtFields(sourceEntityKey);
        String[] journalAmtFields = getJournalAmtFields(sourceEntityKey, app);
        if (entryAmtFields == null || journalAmtFields == null) {
            return;
        }

        QFilter billStatusFilter = getBillStatusFilterForCheck(sourceEntityKey);

        // 加载单据（含明细行）
        StringBuilder billSelectors = new StringBuilder("id,billno");
        for (String field : entryAmtFields) {
            billSelectors.append(",entry.").append(field);
        }
        // 加载收付款类型字段用于过滤 ispartreceivable/ispartpayment = 1
        if ("cas_recbill".equals(sourceEntityKey)) {
            billSelectors.append(",entry.e_receivingtype");
        } else if ("cas_paybill".equals(sourceEntityKey)) {
            billSelectors.append(",entry.e_paymenttype");
        }

        DynamicObject[] bizBills = BusinessDataServiceHelper.load(sourceEntityKey, billSelectors.toString(),
                this.buildFilters(getBillDateFilter(getBillDateField(sourceEntityKey)), billStatusFilter, getBillOrgFilter(sourceEntityKey), getAsstactBillFilter(sourceEntityKey), getAsstactTypeBillFilter(sourceEntityKey), getCasBillSettleFilter(sourceEntityKey)));
        if (ObjectUtils.isEmpty(bizBills)) {
            return;
        }

        // 计算每个单据的 entry 金额之和
        Map<Long, BigDecimal[]> billEntryAmtMap = new HashMap<>(bizBills.length * 4 / 3 + 1);
        for (DynamicObject bill : bizBills) {
            Long billId = bill.getLong("id");
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            // Sums start at zero, so a bill with no flagged rows is compared as zero rather than
            // skipped.
            BigDecimal[] amtSums = new BigDecimal[entryAmtFields.length];
            for (int i = 0; i < amtSums.length; i++) {
                amtSums[i] = BigDecimal.ZERO;
            }
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    // 检查该行对应的收款/付款类型是否为部分收款/部分付款
                    boolean shouldInclude = false;
                    if ("cas_recbill".equals(sourceEntityKey)) {
                        shouldInclude = entry.getBoolean("e_receivingtype.ispartreceivable");
                    } else if ("cas_paybill".equals(sourceEntityKey)) {
                        shouldInclude = entry.getBoolean("e_paymenttype.ispartpayment");
                    }
                    if (!shouldInclude) {
                        continue;
                    }
                    for (int i = 0; i < entryAmtFields.length; i++) {
                        BigDecimal amt = entry.getBigDecimal(entryAmtFields[i]);
                        if (amt != null) {
                            amtSums[i] = amtSums[i].add(amt);
                        }
                    }
                }
            }
            billEntryAmtMap.put(billId, amtSums);
        }

        // 加载流水字段并按单据ID聚合
        StringBuilder journalSelectors = new StringBuilder("id,sourcebillid");
        for (String field : journalAmtFields) {
            journalSelectors.append(',').append(field);
        }
        QFilter billTypeFilter = new QFilter("sourcebilltype", "=", sourceEntityKey);
        DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors.toString(),
                this.buildFilters(getOrgFilter(), getJournalDateFilter(), billTypeFilter, getAsstactJournalFilter(), getAsstactTypeJournalFilter()));
        // Amounts of all journals of the same bill are added into one array per sourcebillid.
        Map<Long, BigDecimal[]> journalAmtMap = new HashMap<>(journals.length * 4 / 3 + 1);
        for (DynamicObject journal : journals) {
            Long sourceBillId = journal.getLong("sourcebillid");
            BigDecimal[] amtSums = journalAmtMap.get(sourceBillId);
            if (amtSums == null) {
                amtSums = new BigDecimal[journalAmtFields.length];
                for (int i = 0; i < amtSums.length; i++) {
                    amtSums[i] = BigDecimal.ZERO;
                }
            }
            for (int i = 0; i < journalAmtFields.length; i++) {
                BigDecimal amt = journal.getBigDecimal(journalAmtFields[i]);
                if (amt != null) {
                    amtSums[i] = amtSums[i].add(amt);
                }
            }
            journalAmtMap.put(sourceBillId, amtSums);
        }

        // 比较每个单据的汇总金额（汇总后一次性比较，避免重复报告）
        Set<Long> checkedBillIds = new HashSet<>(bizBills.length * 4 / 3 + 1);
        // 构建单据ID → 第一个流水ID 的映射，供报告使用
        Map<Long, Long> firstJournalIdMap = new HashMap<>(journals.length * 4 / 3 + 1);
        for (DynamicObject journal : journals) {
            Long sourceBillId = journal.getLong("sourcebillid");
            if (!firstJournalIdMap.containsKey(sourceBillId)) {
                firstJournalIdMap.put(sourceBillId, journal.getLong("id"));
            }
        }

        for (DynamicObject bill : bizBills) {
            Long billId = bill.getLong("id");
            if (checkedBillIds.contains(billId)) {
                continue;
            }
            BigDecimal[] billAmts = billEntryAmtMap.get(billId);
            BigDecimal[] journalAmts = journalAmtMap.get(billId);
            // Bills without any journal in the window are skipped; this method reports only
            // differing totals.
            if (billAmts == null || journalAmts == null) {
                continue;
            }
            for (int i = 0; i < billAmts.length; i++) {
                if (billAmts[i] != null && journalAmts[i] != null
                        && billAmts[i].compareTo(journalAmts[i]) != 0) {
                    JournalCheckResult result = new JournalCheckResult();
                    result.setBillType(sourceEntityKey);
                    result.setBillNo(bill.getString("billno"));
                    result.setErrorType("AmtInconsistency");
                    result.setBillId(billId);
                    result.setJournalId(firstJournalIdMap.getOrDefault(billId, 0L));
                    result.setBillAmt(billAmts[i]);
                    result.setJournalAmt(journalAmts[i]);
                    result.setSupplement(String.format(
                            ResManager.loadKDString("单据金额(%1$s)与流水金额(%2$s)不一致",
                                    "CheckJournalService_1", "fi-arapcommon", new Object[0]),
                            billAmts[i], journalAmts[i]));
                    resultList.add(result);
                    checkedBillIds.add(billId);
                    break; // 汇总后报告一次即可，不再逐字段报告
                }
            }
        }
    }

    /**
     * 获取流水的金额字段列表
     * 根据应用（ap/ar）和单据类型，返回对应的流水金额字段
     */
    protected String[] getJournalAmtFields(String sourceEntityKey, String app) {
        if ("ap".equals(app)) {
            if ("ap_finapbill".equals(sourceEntityKey)) {
                return new String[] { "payableamt", "localpayableamt" };
            } else if ("ap_busbill".equals(sourceEntityKey)) {
                return new String[] { "estimatedamt", "localestimatedamt" };
            } else if ("ap_paidbill".equals(sourceEntityKey)) {
                return new String[] { "prepaidamt", "localprepaidamt" };
            } else if ("cas_paybill".equals(sourceEntityKey)) {
                return new String[] { "prepaidamt", "localprepaidamt" };
            } else if ("ap_adjexchbill".equals(sourceEntityKey)) {
                return new String[] { "localpayableamt" };
            }
        } else {
            if ("ar_finarbill".equals(sourceEntityKey)) {
                return new String[] { "receivableamt", "localreceivableamt" };
            } else if ("ar_busbill".equals(sourceEntityKey)) {
                return new String[] { "estimatedamt", "localestimatedamt" };
            } else if ("ar_receivedbill".equals(sourceEntityKey)) {
                return new String[] { "receivedamt", "localreceivedamt" };
            } else if ("cas_recbill".equals(sourceEntityKey)) {
                return new String[] { "receivedamt", "localreceivedamt" };
            } else if ("ar_adjustexchbill".equals(sourceEntityKey)) {
                return new String[] { "localreceivableamt" };
            }
        }
        return null;
    }

    /**
     * 获取用于一致性校验的单据状态过滤器
     * 收款单/付款单为D（已收付款），其余为C（已审核）
     */
    protected QFilter getBillStatusFilterForCheck(String sourceEntityKey) {
        if ("cas_paybill".equals(sourceEntityKey) || "cas_recbill".equals(sourceEntityKey)) {
            return new QFilter("billstatus", "=", "D");
        }
        return new QFilter("billstatus", "=", "C");
    }

    /**
     * 检查流水是否找不到原始单据.
     * @param sourceEntityKey 业务单据Key
     * @param billIds 业务单据id集合
     * @param journals 历史流水集合
     * @param sourceBillIds 历史流水的来源单据id集合
     * @param journalBizDateMap 流水业务日期映射 (sourcebillid -> bizdate)
     */
    protected void noBizBillError(String sourceEntityKey, Long[] billIds, DynamicObject[] journals, Long[] sourceBillIds, Map<Long, Date> journalBizDateMap) {
        String errorType = "NoSourceBill";
        List<Long> noBizBillIdSet = this.getNoBizBillIdSet(sourceBillIds, billIds);
        for (Long sourceBillId : noBizBillIdSet) {
            for (int i = 0; i < journals.length; i++) {
                DynamicObject journal = journals[i];
                if (!sourceBillId.equals(sourceBillIds[i])){
                    continue;
                }
                JournalCheckResult result = new JournalCheckResult();
                result.setBillType(sourceEntityKey);
                result.setBillNo(null);
                result.setErrorType(errorType);
                result.setJournalId(journal.getLong("id"));
                result.setSupplement("sourceBillId=" + sourceBillId);
                Date journalBizDate = journalBizDateMap.get(sourceBillId);
                if (journalBizDate != null) {
                    result.setJournalBizDate(DateUtils.formatString(journalBizDate, "yyyy-MM-dd"));
                }
                resultList.add(result);
                break; // 只取第一个匹配的流水记录!
            }
        }
    }

    /**
     * 检查单据是否存在重复的流水.
     * 过滤出重复的来源单据id的流水.
     * @param sourceEntityKey 业务单据Key
     * @param bizBills 业务单据集合
     * @param journals 历史流水集合
     * @param sourceBillIds 历史流水的来源单据id集合
     * @param billDateMap 单据日期映射 (billId -> normalized date at 00:00:00.000)
     * @param journalBizDateMap 流水业务日期映射 (sourcebillid -> bizdate)
     */
    protected void repetitiveError(String sourceEntityKey, DynamicObject[] bizBills, DynamicObject[] journals, Long[] sourceBillIds, Map<Long, Date> billDateMap, Map<Long, Date> journalBizDateMap) {
        String errorType = "RepetitiveJournals";
        List<Long> errorSouBillIdSet = this.getSourceBillIdList(sourceBillIds, journals);
        for (Long billId : errorSouBillIdSet) {
            //重复的流水id.
            List<String> journalIds = new ArrayList<>();
            String billNo = null;
            Date firstJournalBizDate = null;
            long firstJournalId = 0L;
            for (int i = 0; i < journals.length; i++) {
                DynamicObject journal = journals[i];
                if (!billId.equals(sourceBillIds[i])){
                    continue;
                }
                journalIds.add(journal.getString("id"));
                // Zero marks "no journal seen yet", so the first matching journal's id and bizdate
                // are kept.
                if (firstJournalId == 0L) {
                    firstJournalId = journal.getLong("id");
                }
                if (firstJournalBizDate == null) {
                    firstJournalBizDate = journal.getDate("bizdate");
                }
                // Scans all bills for each matching journal; billNo stays null when the id is not
                // among bizBills.
                for (DynamicObject bizBill : bizBills) {
                    if (billId == bizBill.getLong("id")) {
                        billNo = bizBill.getString("billno");
                    }
                }
            }
            JournalCheckResult result = new JournalCheckResult();
            result.setBillType(sourceEntityKey);
            result.setBillNo(billNo);
            result.setErrorType(errorType);
            result.setBillId(billId);
            result.setJournalId(firstJournalId);
            result.setSupplement(String.join(",", journalIds));
            Date billDate = billDateMap.get(billId);
            if (billDate != null) {
                result.setBillDate(DateUtils.formatString(billDate, "yyyy-MM-dd"));
            }
            if (firstJournalBizDate != null) {
                result.setJournalBizDate(DateUtils.formatString(firstJournalBizDate, "yyyy-MM-dd"));
            }
            resultList.add(result);
        }
    }

    /**
     * 检查是否有没生成流水的业务单据.
     * @param sourceEntityKey 业务单据的key
     * @param bizBills 业务单据集合
     * @param billIds 业务单据id集合
     * @param billDateMap 单据日期映射 (billId -> normalized date at 00:00:00.000)
     */
    protected void noJournalError(String sourceEntityKey, DynamicObject[] bizBills, Long[] billIds, Map<Long, Date> billDateMap) {
        String errorType = "NoJournal";
        List<Long> noJournalIdSet = this.getNoJournalIdSet(billIds);
        for (Long billId : noJournalIdSet) {
            for (DynamicObject bizBill : bizBills) {
                if (billId == bizBill.getLong("id")) {
                    String billNo = bizBill.getString("billno");
                    JournalCheckResult result = new JournalCheckResult();
                    result.setBillType(sourceEntityKey);
                    result.setBillNo(billNo);
                    result.setErrorType(errorType);
                    result.setBillId(billId);
                    result.setSupplement(null);
                    Date billDate = billDateMap.get(billId);
                    if (billDate != null) {
                        result.setBillDate(DateUtils.formatString(billDate, "yyyy-MM-dd"));
                    }
                    resultList.add(result);
                }
            }
        }
    }

    /**
     * Builds a result holding only type, number, error type and supplement; ids and dates stay
     * unset.
     */
    protected void fillResultList(String sourceEntityKey, String billNo, String errorType,String supplement) {
        JournalCheckResult result = new JournalCheckResult();
        result.setBillType(sourceEntityKey);
        result.setBillNo(billNo);
        result.setErrorType(errorType);
        result.setSupplement(supplement);
        resultList.add(result);
    }

    /**
     * 获取重复的单据id.
     * 如果是一条流水,对应一条单据的,单据id不会出现在这里.
     * 判断单据重复不仅要看 sourcebillid，还要看 sourceentryid。
     * 辅助流水中 sourceentryid 通常指向不同的分录实体，即使 sourcebillid 相同也是合法的。
     * @param sourceBillIds 历史流水的来源单据id集合
     * @param journals 历史流水集合
     * @return 重复的来源单据id
     */
    protected List<Long> getSourceBillIdList(Long[] sourceBillIds, DynamicObject[] journals) {
        // 使用复合键（sourcebillid + sourceentryid）来正确识别真正重复的流水
        // 主流水：sourceentryid=0
        // 辅助流水：sourceentryid指向不同分录
        // LinkedHashSet保留insertion order，确保输出结果与原流水记录顺序一致
        Set<String> uniqueKeySet = new LinkedHashSet<>(sourceBillIds.length * 4 / 3 + 1);
        Set<Long> errorIdSet = new LinkedHashSet<>(sourceBillIds.length * 4 / 3 + 1);
        for (int i = 0; i < sourceBillIds.length; i++) {
            Long sourceBillId = sourceBillIds[i];
            // sourceBillIds and journals must be parallel, since the entry id is read from
            // journals[i]; when journals is null or shorter, the entry id is 0. For example, ids
            // [7,7,9] with entry ids [0,0,0] give keys 7_0, 7_0 and 9_0; the second 7_0 is
            // rejected, so the result is [7] and idSet gains 7 and 9. Entry ids [0,3] on bill 7
            // give distinct keys and no duplicate.
            long sourceEntryId = journals != null && i < journals.length ? journals[i].getLong("sourceentryid") : 0L;
            String uniqueKey = sourceBillId + "_" + sourceEntryId;
            if (!uniqueKeySet.add(uniqueKey)) {
                // add返回false表示已存在，即sourcebillid和sourceentryid都相同
                errorIdSet.add(sourceBillId);
            }
            // Every id is recorded, duplicated or not, so getNoJournalIdSet can tell which bills
            // have any journal.
            this.idSet.add(sourceBillId);
        }
        return new ArrayList<>(errorIdSet);
    }


    /**
     * 获取没有生成流水的单据id.
     * @param billIds 业务单据id集合
     * @return 没有生成流水的单据id
     */
    protected List<Long> getNoJournalIdSet(Long[] billIds) {
        // Keeps input order; an id repeated in billIds is returned once for each occurrence.
        List<Long> errorIdList = new ArrayList<>();
        for (Long billId : billIds) {
            if (!this.idSet.contains(billId)) {
                errorIdList.add(billId);
            }
        }
        return errorIdList;
    }

    /**
     * 获取找不到原始单据的流水来源单据id.
     * @param sourceBillIds 流水的来源单据id集合
     * @param billIds 业务单据id集合
     * @return 没有对应原始单据的来源单据id
     */
    protected List<Long> getNoBizBillIdSet(Long[] sourceBillIds, Long[] billIds) {
        // 使用LinkedHashSet去重并保持insertion order（与sourceBillIds一致）
        Set<Long> billIdSet = new HashSet<>(Arrays.asList(billIds));
        Set<Long> errorIdSet = new LinkedHashSet<>();
        for (Long sourceBillId : sourceBillIds) {
            if (!billIdSet.contains(sourceBillId)) {
                errorIdSet.add(sourceBillId);
            }
        }
        return new ArrayList<>(errorIdSet);
    }

    /**
     * 获取单据的id.
     * @param bills 业务单据对象集合
     * @param key 要读取的id字段名
     * @return 业务单据的id集合
     */
    protected Long[] getIds(DynamicObject[] bills, String key) {
        // A null array gives an empty array; otherwise the ids keep the order of bills, which
        // callers rely on to keep id arrays parallel with object arrays.
        if (bills == null) {
            return new Long[0];
        }
        Long[] pks = new Long[bills.length];
        for (int i = 0; i < bills.length; i++) {
            pks[i] = bills[i].getLong(key);
        }
        return pks;
    }

    protected QFilter getOrgFilter() {
        return new QFilter("org", "in", orgIds);
    }

    /**
     * 获取单据的组织字段过滤器
     * 收款单/付款单的组织在明细行（entry.e_settleorg/entry.settleorg），需特殊处理
     */
    protected QFilter getBillOrgFilter(String sourceEntityKey) {
        // Cas bills hold the settle org on entry rows, so their filter targets entry.settleorg or
        // entry.e_settleorg; all other keys use the header org.
        if ("cas_paybill".equals(sourceEntityKey)) {
            return new QFilter("entry.settleorg", "in", orgIds);
        } else if ("cas_recbill".equals(sourceEntityKey)) {
            return new QFilter("entry.e_settleorg", "in", orgIds);
        }
        return getOrgFilter();
    }

    /**
     * Both ends are inclusive, bounded by the normalized startDate and stopDate.
     */
    protected QFilter getBillDateFilter(String dateName) {
        QFilter dateFilter = new QFilter(dateName, ">=", startDate);
        dateFilter.and(dateName, "<=", stopDate);
        return dateFilter;
    }

    /**
     * Journals are bounded by bizdate alone while bills use their own date field, so a bill and
     * its journal can fall on different sides of the window.
     */
    protected QFilter getJournalDateFilter() {
        QFilter dateFilter = new QFilter("bizdate", ">=", startDate);
        dateFilter.and("bizdate", "<=", stopDate);
        return dateFilter;
    }

    /**
     * Returns null for settlement records, which buildFilters then drops; the calls shown all pass
     * false.
     */
    protected QFilter getBillStatusFilter(boolean isSettleRecord) {
        // 计入流水的单据必须是已审核的
        // 结算记录没有审核状态过滤
        if (isSettleRecord) {
            return null;
        }

        return new QFilter("billstatus", "=", "C");
    }
    
    /**
     * bizsystem过滤，AP对应应付调汇，AR对应应收调汇
     */
    protected QFilter getAdjExchBizSystemFilter(String sourceEntityKey) {
        // Keeps only adjustment bills of the matching system and returns null for every other key.
        if ("ap_adjexchbill".equals(sourceEntityKey)) {
            return new QFilter("bizsystem", "=", "AP");
        } else if ("ar_adjustexchbill".equals(sourceEntityKey)) {
            return new QFilter("bizsystem", "=", "AR");
        } else {
            return null;
        }
    }

    /**
     * 收付款单据结算类型过滤，只保留可部分收付款的单据
     */
    protected QFilter getCasBillSettleFilter(String sourceEntityKey) {
        // Filters on the entry type flag with the value "1"; returns null for keys other than the
        // two cas bills.
        if ("cas_paybill".equals(sourceEntityKey)) {
            return new QFilter("entry.e_paymenttype.ispartpayment", "=", "1");
        } else if ("cas_recbill".equals(sourceEntityKey)) {
            return new QFilter("entry.e_receivingtype.ispartreceivable", "=", "1");
        } else {
            return null;
        }
    }

}
