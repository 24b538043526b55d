/*
 * Rebuilds the per-bill balance rows of a bill balance entity from the amount rows returned by
 * BillDimDataService. The amount data set is split by bill id and ordered by business date. Each
 * bill's rows become balance objects carrying a running opening and closing balance, a cumulative
 * freeze balance and a valid balance. In the non-amount cycles, carry-forward rows are inserted at
 * day, week or month starts between movements and through the end date. Old balance rows are
 * deleted before the new ones are sorted and saved through the shared BillDimDataDAOService.
 * Outside rebuild mode, each bill starts from a seed row read from the stored balances.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDigestHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;

/**
 * 更新单据余额服务
 */
public class BillDimBalanceService {

    //chk:单据标识:%,单据日期:%,组织:%,币别:%,
    private static final String KEY_COL = "%s:%s,%s:%s,%s:%s,%s:%s,";

    private static final Log logger = LogFactory.getLog(BillDimBalanceService.class);

    /**
     * Balance entity name that getDeleteBalanceBillIds skips when it looks for balance rows whose
     * bill no longer matches.
     */
    private static final String IFM_ACCOUNTBALANCE = "ifm_accountbalance";

    /**
     * Every query, delete and save in this class goes through this DAO, including the one
     * BillDimDataService is built with.
     */
    private BillDimDataDAOService dataDaoService = null;

    /**
     * The given DAO is kept as is and shared with the BillDimDataService created for each update.
     */
    public BillDimBalanceService(BillDimDataDAOService dataDaoService) {
        this.dataDaoService = dataDaoService;
    }

    /**
     * Entry point for a single dimension config; the DAO calls in the private overload are only
     * reached when the amount query returns rows.
     */
    public void updateBillBalance(BillDimBalanceParam param) {

        // 单据维度服务
        BillDimDataService dimenService = new BillDimDataService(dataDaoService);

        // 查询单据金额数据集
        DataSet dsAmount = dimenService.getBillAmountBalance(param);
        try {
            // A null or empty amount set returns early, so nothing is deleted or saved for this
            // param.
            if (dsAmount == null || dsAmount.isEmpty()) {
                return;
            }
            this.updateBillBalance(param, dsAmount);
        } finally {
            // The data set is closed in finally, so it is released on the early return and when
            // the update throws.
            close(dsAmount);
        }
    }

    /**
     * Steps run in a fixed order: group rows by bill, compute date ranges, load seeds or collect
     * ids to delete, build balances, delete old rows, then sort and save. Deleting before saving
     * keeps the new rows from being removed by the same delete.
     */
    private void updateBillBalance(BillDimBalanceParam param, DataSet dsAmount) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        boolean isRebuild = param.isRebuild();

        String billBalEntity = dimConfig.getBillBalEntity();
        String billIdProp = balanceMapConfig.getBillIdProp();
        String bizDateProp = balanceMapConfig.getBizDateProp();

        // 按照单据将数据集分组
        DataSet[] dsBillDatas = dsAmount.splitByGroup(new String[]{billIdProp});
        // Column names come from the first group only, so every group's columns are assumed to
        // match. At least one group exists because the caller rejected an empty set.
        String[] fieldNames = dsBillDatas[0].getRowMeta().getFieldNames();
        List<DynamicObject> saveBillBalances = new ArrayList<>(16);
        // Stays null outside rebuild mode, so deleteBillBalance then takes its per-date branch.
        Set<Long> deleteBillIds = null;
        // In rebuild mode this map stays empty, so the per-date delete loop in deleteBillBalance
        // does nothing there.
        Map<Date, List<Long>> dateBillMap = new HashMap<>(dsBillDatas.length);
        List<BillDimBalanceInfo> balanceInfoList = getBillDimBalanceInfos(dsBillDatas, param);
        Map<Long, DynamicObject> lastBillBalanceMap = new HashMap<>(16);

        // Rebuild deletes every balance row of the touched bills and of unmatched bills; the
        // incremental path deletes from each bill's begin date and continues from a stored seed.
        if (isRebuild) {
            deleteBillIds = balanceInfoList.stream().map(BillDimBalanceInfo::getBillId)
                    .collect(Collectors.toSet());
            // Adds ids of balance rows whose bill id has no match in the bill query.
            deleteBillIds.addAll(getDeleteBalanceBillIds(param));
        } else {
            // Bills sharing a begin date are grouped so one seed query and one delete call serve
            // the whole group. For example, bills 7 and 9 both starting on day 10 give the single
            // key day 10 with [7, 9].
            dateBillMap = balanceInfoList.stream().collect(Collectors.groupingBy(
                    BillDimBalanceInfo::getBeginDate, Collectors.mapping(BillDimBalanceInfo::getBillId, Collectors.toList())));
            for (Map.Entry<Date, List<Long>> entry : dateBillMap.entrySet()) {
                // Seeds from every date group go into one map keyed by bill id, which the per-bill
                // loop then reads.
                lastBillBalanceMap.putAll(getLastDateBillBalance(billBalEntity, entry.getValue(), entry.getKey(), balanceMapConfig));
            }
        }

        for (BillDimBalanceInfo balanceInfo : balanceInfoList) {
            Long billId = balanceInfo.getBillId();
            Date endDate = balanceInfo.getEndDate();
            DataSet dsBillData = balanceInfo.getDsBillData();
            // With no seed, in rebuild mode or when the query returned nothing for this bill, the
            // running balance and freeze total start from zero.
            DynamicObject lastBillBalance = !isRebuild ? lastBillBalanceMap.get(billId) : null;
            // This reads the bill's ordered data set to its end, so it can be consumed only once.
            List<DynamicObject> billBalances = this.getBillBalances(billBalEntity, fieldNames, dsBillData, balanceMapConfig);
            String createBalCycle = dimConfig.getCreateBalCycle();
            // The amount cycle only chains balances across the bill's own rows; every other cycle
            // also adds carry-forward rows.
            if (CreateBalCycleEnum.isAmount(createBalCycle)) {
                this.updateDayBillBalance(billBalances, lastBillBalance, balanceMapConfig);
            } else {
                // The result replaces the list because addBillDayBalance returns a new list that
                // includes the generated rows.
                billBalances = this.addBillDayBalance(billBalances, lastBillBalance, endDate, balanceMapConfig, createBalCycle);
            }
            // 保存对象加入集合
            saveBillBalances.addAll(billBalances);
        }

        // 删除原有余额
        this.deleteBillBalance(param, deleteBillIds, dateBillMap);

        // Nothing is sorted or saved when no balance object was built.
        if (!EmptyUtil.isEmpty(saveBillBalances)) {
            //按单据Id、日期倒序排列
            this.sortBillBalances(billIdProp, bizDateProp, saveBillBalances);
            // 保存余额
            dataDaoService.saveBillBalance(saveBillBalances);
        }
    }

    /**
     * Returns an empty set unless no explicit bill ids were given and the balance entity is not
     * IFM_ACCOUNTBALANCE.
     */
    private Set<Long> getDeleteBalanceBillIds(BillDimBalanceParam param) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        String billBalEntity = dimConfig.getBillBalEntity();
        Set<Long> deleteBillIds = new HashSet<>(16);

        // This runs only when the param carries no bill ids, so the cleanup happens on full runs,
        // not on runs limited to chosen bills.
        if (!EmptyUtil.isNoEmpty(param.getBillIds())
                && !billBalEntity.equalsIgnoreCase(IFM_ACCOUNTBALANCE)) {
            // Bill ids that pass the config condition, aliased bid so the join can tell the two
            // sides apart.
            DataSet dsBill = dataDaoService.queryBillDataSet(dimConfig.getBillEntity(),
                    dimConfig.getBillIdProp() + " as bid", dimConfig.getCondition());
            // Distinct bill ids from the balance entity, aliased balid, so each id is joined once.
            DataSet dsBalance = dataDaoService.queryBillDataSet(billBalEntity, dimConfig.getBillBalConfig()
                    .getBillIdProp() + " as balid", null)
                    .distinct();

            // Left join from balances to bills keeps every balance id; a null bid means no bill
            // passing the condition has that id.
            DataSet dsUnmatched = dsBalance.leftJoin(dsBill).on("balid", "bid")
                    .select(new String[]{"balid", "bid"})
                    .finish()
                    .filter("bid=null");

            // Collects each unmatched balance id as a Long; the set removes any repeats.
            while (dsUnmatched.hasNext()) {
                Row row = dsUnmatched.next();
                deleteBillIds.add(row.getLong("balid"));
            }
            // The three data sets are closed in order here, not in a finally block.
            dsUnmatched.close();
            dsBalance.close();
            dsBill.close();

            return deleteBillIds;
        }
        return deleteBillIds;
    }

    /**
     * Takes one of two branches: delete all rows of the given bill ids, or, for each begin date,
     * delete by the bill ids and the business date property.
     */
    private void deleteBillBalance(BillDimBalanceParam param, Set<Long> deleteBillIds, Map<Date, List<Long>> dateBillMap) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();
        String billBalEntity = dimConfig.getBillBalEntity();

        String billIdProp = balanceMapConfig.getBillIdProp();
        // A non-empty id set means rebuild mode, and the whole-bill delete makes the per-date
        // branch unnecessary.
        if (!EmptyUtil.isEmpty(deleteBillIds)) {
            dataDaoService.deleteBillBalance(billBalEntity, deleteBillIds, billIdProp);
            return;
        }
        // One delete call is made per distinct begin date, passing that date, its bill ids and the
        // business date property.
        for (Map.Entry<Date, List<Long>> entry : dateBillMap.entrySet()) {
            dataDaoService.deleteBillBalance(billBalEntity, entry.getValue(), entry.getKey(),
                    billIdProp, balanceMapConfig.getBizDateProp());
        }
    }

    /**
     * Builds one info per bill group from that group's date-ordered data set.
     */
    private List<BillDimBalanceInfo> getBillDimBalanceInfos(DataSet[] dsBillDatas, BillDimBalanceParam param) {
        BalanceMapConfig balanceMapConfig = param.getDimConfig().getBillBalConfig();
        String billIdProp = balanceMapConfig.getBillIdProp();
        String bizDateProp = balanceMapConfig.getBizDateProp();
        List<BillDimBalanceInfo> balanceInfoList = new ArrayList<>(dsBillDatas.length);
        for (int i = 0, length = dsBillDatas.length; i < length; i++) {
            // Sorting by business date puts the first row at the earliest date and the last at the
            // latest, which the range and the running balance depend on.
            DataSet dsBillData = dsBillDatas[i].orderBy(new String[]{bizDateProp});

            // A copy is scanned for the first and last rows, so the ordered set stays unread for
            // getBillBalances.
            DataSet dataSet = dsBillData.copy();
            Row firstRow = dataSet.next();
            Row lastRow = firstRow;
            while (dataSet.hasNext()) {
                lastRow = dataSet.next();
            }
            // The begin date comes from the earliest row and the end date from the latest one.
            Date beginDate = getBeginDate(param, firstRow);
            Date endDate = getEndDate(param, lastRow);
            // The bill id is read from the first row; every row in a group shares it because the
            // set was split on that property.
            Long billId = firstRow.getLong(billIdProp);
            balanceInfoList.add(BillDimBalanceInfo.build(billId, beginDate, endDate, dsBillData));
        }
        return balanceInfoList;
    }

    /**
     * Sorts in place, descending by bill id, then descending by business date within a bill.
     */
    private void sortBillBalances(String billIdProp, String bizDateProp, List<DynamicObject> saveBillBalances) {
        //按单据Id、日期倒序排列
        saveBillBalances.sort((b1, b2) -> {
            long billId1 = b1.getLong(billIdProp);
            long billId2 = b2.getLong(billIdProp);
            // For the same bill, b2 is compared to b1 so later dates sort first.
            if (billId1 == billId2) {
                return b2.getDate(bizDateProp).compareTo(b1.getDate(bizDateProp));
            }
            // Arguments are reversed, so higher bill ids sort first. For example, ids 5 and 9 sort
            // as 9, 5.
            return Long.compare(billId2, billId1);
        });
    }

    /**
     * Chains balances through the bill's rows without adding carry-forward rows; the seed only
     * supplies the starting balance and freeze total and is not saved.
     */
    private void updateDayBillBalance(List<DynamicObject> billBalances, DynamicObject lastBillBalance,
                                      BalanceMapConfig balanceMapConfig) {

        // A missing seed starts the chain at zero.
        BigDecimal lstBalance = lastBillBalance != null ? lastBillBalance.getBigDecimal(balanceMapConfig.getAmountProp()) : BigDecimal.ZERO;
        String freezeBalanceProp = balanceMapConfig.getFreezeBalanceProp();

        // The starting freeze total is the seed's stored freeze balance, as in addBillDayBalance.
        BigDecimal lstFreezeBalance = lastBillBalance != null && lastBillBalance.containsProperty(freezeBalanceProp)
                ? lastBillBalance.getBigDecimal(freezeBalanceProp) : BigDecimal.ZERO;
        // Rows must be in date order because each opening balance is the previous row's closing
        // balance.
        for (int i = 0, size = billBalances.size(); i < size; i++) {

            DynamicObject billBalanceObj = billBalances.get(i);
            BigDecimal creditAmount = billBalanceObj.getBigDecimal(balanceMapConfig.getCreditAmountProp());
            BigDecimal debitAmount = billBalanceObj.getBigDecimal(balanceMapConfig.getDebitAmountProp());

            // Example: seed amount 100, then a row with credit 50 and debit 0 gives opening 100
            // and closing 150. A next row with debit 30 gives opening 150 and closing 120.
            billBalanceObj.set(balanceMapConfig.getLstBalanceProp(), lstBalance);
            // Closing balance is opening plus credit minus debit, so credit raises the balance and
            // debit lowers it.
            billBalanceObj.set(balanceMapConfig.getAmountProp(), lstBalance.add(creditAmount).subtract(debitAmount));

            lstBalance = billBalanceObj.getBigDecimal(balanceMapConfig.getAmountProp());
            // The running freeze total goes into the next iteration; this call also writes the
            // row's freeze and valid balance.
            lstFreezeBalance = updateFreezeBalance(lstBalance, lstFreezeBalance, billBalanceObj, balanceMapConfig);
        }
    }

    /**
     * Runs the update for each stored dimension config over the given dates and bill ids.
     */
    public void updateBillBalanceByBillDimConfig(List<Long> configIds, Set<Object> billIds, Date beginDate, Date endDate) {
        List<DynamicObject> dimConfigObjs = dataDaoService.queryBillDimConfig(configIds);
        // With no matching configs nothing runs and no timestamp is written.
        if (dimConfigObjs.isEmpty()) {
            return;
        }
        // Each config is processed on its own, so one failure does not stop the rest.
        for (DynamicObject dimConfigObj : dimConfigObjs) {
            BillDimBalanceConfig dimConfig = BillDimBalanceHelper.getBillDimBalanceConfig(dimConfigObj);
            BillDimBalanceParam param = BillDimBalanceParam.build(beginDate, endDate, dimConfig)
                    .setBillIds(billIds);
            try {
                updateBillBalance(param);

                // 更新最后处理时间
                dimConfigObj.set("lastbaltime", new Date());
                // The config object is saved through the same DAO call used for balances, which
                // stamps its last processing time.
                dataDaoService.saveBillBalance(Collections.singletonList(dimConfigObj));
            } catch (Exception e) {
                // On failure the param is logged as JSON and lastbaltime is left unchanged for
                // this config.
                logger.error(String.format("updateBillBalance error, param: %s", SerializationUtils.toJsonString(param)), e);
            }
        }
    }

    /**
     * Null-tolerant close used by the public updateBillBalance and getLastDateBillBalance.
     */
    private void close(DataSet dsData) {
        if (dsData != null) {
            dsData.close();
        }
    }

    /**
     * If one date is null the other is returned, so a null never wins over a real date; two nulls
     * return null.
     */
    private Date getMinDate(Date date1, Date date2) {

        // Example: getMinDate(null, day 5) returns day 5.
        if (date1 == null || date2 == null) {
            return date1 != null ? date1 : date2;
        }
        return date1.compareTo(date2) < 0 ? date1 : date2;
    }

    /**
     * Same null rule as getMinDate, but the later date is returned.
     */
    private Date getMaxDate(Date date1, Date date2) {

        if (date1 == null || date2 == null) {
            return date1 != null ? date1 : date2;
        }
        return date1.compareTo(date2) < 0 ? date2 : date1;
    }

    /**
     * 获取开始日期
     */
    private Date getBeginDate(BillDimBalanceParam param, Row firstRow) {
        // The begin date starts from the param's begin date.
        BillDimBalanceConfig dimenInfo = param.getDimConfig();
        Date beginDate = param.getBeginDate();

        // 从数据集取开始时间
        if (EmptyUtil.isNoEmpty(dimenInfo.getStartDateProp())) {
            // With a start date property configured, the row's startdate column can only move the
            // begin date later.
            beginDate = getMaxDate(beginDate, firstRow.getDate("startdate"));
        }

        // 取数据集其余业务日期取较小值
        Object bizDate = firstRow.get(dimenInfo.getBillBalConfig().getBizDateProp());
        // A non-empty business date on the first row can pull the begin date earlier. Example:
        // param begin day 10, start day 12 and business date day 8 give day 12, then day 8.
        return EmptyUtil.isNoEmpty(bizDate) ? getMinDate(beginDate, (Date) bizDate) : beginDate;
    }

    /**
     * 获取结束日期
     */
    private Date getEndDate(BillDimBalanceParam param, Row row) {
        // Mirrors getBeginDate: the end date is clamped by the row's enddate column, defaulted,
        // then widened by the business date.
        BillDimBalanceConfig dimenInfo = param.getDimConfig();
        Date endDate = param.getEndDate();

        // 从数据集取数据结束时间
        if (EmptyUtil.isNoEmpty(dimenInfo.getEndDateProp())) {
            // With an end date property configured, the row's enddate column can only move the end
            // date earlier.
            endDate = getMinDate(endDate, row.getDate("enddate"));
        }
        // A missing end date falls back to the current date, so the final carry-forward range
        // always has an end.
        if (endDate == null) {
            endDate = DateUtils.getCurrentDate();
        }

        // 取数据集其余业务日期取较大值
        Object bizDate = row.get(dimenInfo.getBillBalConfig().getBizDateProp());
        // Example: param end day 20, enddate day 15 and last business date day 18 give day 15,
        // then day 18.
        return EmptyUtil.isNoEmpty(bizDate) ? getMaxDate(endDate, (Date) bizDate) : endDate;
    }

    /**
     * 补余额：前一笔单据业务日期+1，补到后一笔单据的业务日期
     */
    private List<DynamicObject> addBillDayBalance(List<DynamicObject> billBalanceObjs, DynamicObject lastBillBalance,
                                                  Date endDate, BalanceMapConfig balanceMapConfig, String createBalCycle) {

        // Property names are read once from the config and reused for every row.
        String amountProp = balanceMapConfig.getAmountProp();
        String balDebitAmountProp = balanceMapConfig.getDebitAmountProp();
        String balCreditAmountProp = balanceMapConfig.getCreditAmountProp();
        String balBizDateProp = balanceMapConfig.getBizDateProp();
        String lstBalanceProp = balanceMapConfig.getLstBalanceProp();

        // The opening balance of the first row is the seed's closing amount, or zero without a
        // seed.
        BigDecimal lstBalance = lastBillBalance != null ? lastBillBalance.getBigDecimal(amountProp) : BigDecimal.ZERO;
        String freezeBalanceProp = balanceMapConfig.getFreezeBalanceProp();
        // The starting freeze total is the seed's stored freeze balance; zero with no seed or
        // without a freeze balance field.
        BigDecimal lstFreezeBalance = lastBillBalance != null && lastBillBalance.containsProperty(freezeBalanceProp)
                ? lastBillBalance.getBigDecimal(freezeBalanceProp) : BigDecimal.ZERO;

        // 保存每日余额，方便后续补每日余额
        TreeMap<Date, DynamicObject> balanceObjMap = new TreeMap<>();
        // The seed goes into the map under its date so gaps are filled from the day after it; that
        // entry is removed before returning.
        Date lastBizDate = null;
        // Without a seed, filling starts only after the bill's first row, not before it.
        if (lastBillBalance != null) {
            lastBizDate = lastBillBalance.getDate(balBizDateProp);
            balanceObjMap.put(lastBizDate, lastBillBalance);
        }

        CreateBalCycleEnum createBalCycleEnum = CreateBalCycleEnum.getEnum(createBalCycle);
        // Rows are in ascending date order, so each gap runs from the previous row's date to this
        // one.
        for (int i = 0, size = billBalanceObjs.size(); i < size; i++) {

            DynamicObject billBalanceObj = billBalanceObjs.get(i);
            Date bizDate = billBalanceObj.getDate(balBizDateProp);
            BigDecimal creditAmount = billBalanceObj.getBigDecimal(balCreditAmountProp);
            BigDecimal debitAmount = billBalanceObj.getBigDecimal(balDebitAmountProp);

            // 生成每日余额数据
            billBalanceObj.set(lstBalanceProp, lstBalance);
            // The row's own closing balance is set before the gap is filled, but the gap rows
            // carry the previous closing amount held in lstBalance.
            billBalanceObj.set(amountProp, lstBalance.add(creditAmount).subtract(debitAmount));
            // Dates strictly between the previous row's (first row: the seed's) date and this one
            // get carry-forward rows. They hold the previous closing balance and the freeze total
            // after the previous row. The current row is the template for dimensions, bill, org
            // and currency.
            DynamicObject lstBillBalance = i > 0 ? billBalanceObjs.get(i - 1) : lastBillBalance;
            if (lstBillBalance != null) {
                // The gap starts the day after the previous row, so the previous row's own date is
                // not generated again.
                lstBalance = lstBillBalance.getBigDecimal(amountProp);
                // 补余额：前一笔单据业务日期+1，补到后一笔单据的业务日期
                Date lstBizDate = DateUtils.getNextDay(lstBillBalance.getDate(balBizDateProp), 1);
                this.addBillBalanceByDate(lstBizDate, bizDate, lstBalance, lstFreezeBalance,
                        balanceObjMap, billBalanceObj, balanceMapConfig, createBalCycleEnum);
            }
            lstBalance = billBalanceObj.getBigDecimal(amountProp);
            lstFreezeBalance = updateFreezeBalance(lstBalance, lstFreezeBalance, billBalanceObj, balanceMapConfig);
            // 借方、贷方、冻结余额 不为空，才保存
            if (EmptyUtil.isNoEmpty(creditAmount) ||
                    EmptyUtil.isNoEmpty(debitAmount) ||
                    EmptyUtil.isNoEmpty(lstFreezeBalance)) {
                // The map is keyed by date, so a later row on the same business date replaces an
                // earlier one. The kept row's closing balance already includes both rows'
                // movements.
                balanceObjMap.put(bizDate, billBalanceObj);
            }
        }
        // The last bill row is the template for the tail up to the end date, whether or not it was
        // kept in the map.
        DynamicObject lastBalanceObj = billBalanceObjs.get(billBalanceObjs.size() - 1);
        lstBalance = lastBalanceObj.getBigDecimal(amountProp);
        // 补余额：前一笔单据业务日期+1，直到统计结束日期的下一日。
        Date lstBizDate = DateUtils.getNextDay(lastBalanceObj.getDate(balBizDateProp), 1);
        // The end is moved one day on because addBillBalanceByDate stops before its end date.
        // Example: last row on day 18 and end date day 20 give day rows 19 and 20.
        endDate = DateUtils.getNextDay(endDate, 1);
        // The tail carries the final closing balance and freeze total forward.
        this.addBillBalanceByDate(lstBizDate, endDate, lstBalance, lstFreezeBalance, balanceObjMap,
                lastBalanceObj, balanceMapConfig, createBalCycleEnum);

        // 前一个日期是上一期的期末，需要删除
        if (lastBizDate != null) {
            // The seed's date is removed, along with any row that replaced it, so only rows after
            // the previous period are returned.
            balanceObjMap.remove(lastBizDate);
        }

        // 返回所有每日余额
        return new ArrayList<>(balanceObjMap.values());
    }

    /**
     * 更新冻结余额
     */
    private BigDecimal updateFreezeBalance(BigDecimal lstBalance, BigDecimal lstFreezeBalance,
                                           DynamicObject billBalanceObj, BalanceMapConfig balanceMapConfig) {
        // The freeze logic runs only when the balance entity has the freeze property; otherwise
        // the valid balance equals the balance.
        if (billBalanceObj.containsProperty(balanceMapConfig.getFreezeBalanceProp())) {
            BigDecimal freezeBalance = billBalanceObj.getBigDecimal(balanceMapConfig.getFreezeBalanceProp());
            // A null or zero freeze movement leaves the running total unchanged.
            if (freezeBalance != null && freezeBalance.compareTo(BigDecimal.ZERO) != 0) {
                lstFreezeBalance = lstFreezeBalance.add(freezeBalance);
            }
            billBalanceObj.set(balanceMapConfig.getFreezeBalanceProp(), lstFreezeBalance);
            // Example: balance 150, running freeze 20 and a row freeze of 10 give freeze 30 and
            // valid balance 120, unless 30 reaches CHECK_FREEZE_AMOUNT.
            BigDecimal validBalance = lstBalance.subtract(lstFreezeBalance);
            billBalanceObj.set(balanceMapConfig.getValiBalanceProp(), getValidBalance(validBalance, lstFreezeBalance));
        } else {
            // Entities without a freeze field get the balance as the valid balance, and the
            // returned freeze total is passed back unchanged.
            billBalanceObj.set(balanceMapConfig.getValiBalanceProp(), lstBalance);
        }
        return lstFreezeBalance;
    }

    /**
     * Once the freeze total reaches BillDimDataService.CHECK_FREEZE_AMOUNT, the valid balance is
     * zero whatever the balance is.
     */
    private BigDecimal getValidBalance(BigDecimal validBalance, BigDecimal freezeBalance) {
        return freezeBalance.compareTo(BillDimDataService.CHECK_FREEZE_AMOUNT) >= 0 ? BigDecimal.ZERO : validBalance;
    }

    /**
     * 查询单据余额表最大日期的一条数据
     */
    private Map<Long, DynamicObject> getLastDateBillBalance(String billBalEntity, List<Long> billIds, Date beginDate, BalanceMapConfig config) {
        // Queries stored balances for these bills with this begin date; the first row per bill
        // becomes the seed.
        DataSet dataSet = this.dataDaoService.queryMaxDateBillBalance(billBalEntity, billIds, beginDate, config);
        try {
            Map<Long, DynamicObject> billBalMap = new HashMap<>(8);
            // The rows are grouped by bill id so each bill gets at most one seed.
            DataSet[] dataSets = dataSet.splitByGroup(new String[]{config.getBillIdProp()});
            for (DataSet dsBill : dataSets) {
                // Only the first row of each bill group is read. The seed holds its date, balance,
                // valid balance and, where the entity has it, freeze balance.
                Row firstRow = dsBill.next();
                // A new object holds only date, amount, valid balance and optional freeze, enough
                // to start the chain; dimensions and movements are left unset.
                DynamicObject balanceObj = TmcDataServiceHelper.newDynamicObject(billBalEntity);
                balanceObj.set(config.getBizDateProp(), firstRow.getDate(config.getBizDateProp()));
                balanceObj.set(config.getAmountProp(), firstRow.getBigDecimal(config.getAmountProp()));
                balanceObj.set(config.getValiBalanceProp(), firstRow.getBigDecimal(config.getValiBalanceProp()));
                if (balanceObj.containsProperty(config.getFreezeBalanceProp())) {
                    balanceObj.set(config.getFreezeBalanceProp(), firstRow.getBigDecimal(config.getFreezeBalanceProp()));
                }
                // Keyed by bill id for the lookup in the per-bill loop.
                billBalMap.put(firstRow.getLong(config.getBillIdProp()), balanceObj);
            }
            return billBalMap;
        } finally {
            // The query data set is closed even if building a seed throws.
            close(dataSet);
        }
    }

    /**
     * 根据日期补生成每日余额对象
     */
    private void addBillBalanceByDate(Date beginDate, Date endDate, BigDecimal lstBalance, BigDecimal lstFreezeBalance,
                                      TreeMap<Date, DynamicObject> balanceObjMap,
                                      DynamicObject billBalanceObj, BalanceMapConfig balanceMapConfig, CreateBalCycleEnum createBalCycleEnum) {
        // Generated rows use the same entity type as the template row.
        String entityName = billBalanceObj.getDataEntityType().getName();
        Date startDate = beginDate;
        // The end date is exclusive, so a range whose begin is not before its end creates nothing.
        while (startDate.before(endDate)) {
            // This first switch only realigns week and month cycles to period starts; a day cycle
            // goes straight to row creation.
            switch (createBalCycleEnum) {
                case WEEK:
                    // Example: begin date on a Wednesday snaps to that week's first day; since
                    // that is before the begin date, it moves to the next week start.
                    Date firstDayOfWeek = DateUtils.getFirstDayOfWeek(startDate);
                    if (!balanceObjMap.containsKey(firstDayOfWeek)) {
                        // When the week start already has an entry in the map, the loop moves to
                        // the next week start without creating a row.
                        startDate = firstDayOfWeek;
                    } else {
                        Date endDayOfWeek = DateUtils.getNextDay(firstDayOfWeek, 6);
                        if (balanceObjMap.subMap(firstDayOfWeek, endDayOfWeek).isEmpty()) {
                            if (startDate.compareTo(beginDate) < 0) {
                                startDate = DateUtils.getNextWeek(firstDayOfWeek, 1);
                            }
                            break;
                        }
                        startDate = DateUtils.getNextWeek(firstDayOfWeek, 1);
                        continue;
                    }
                    // Carry rows are only dated at period starts on or after the begin date, so a
                    // partial week already covered by a bill row is skipped.
                    if (startDate.compareTo(beginDate) < 0) {
                        startDate = DateUtils.getNextWeek(firstDayOfWeek, 1);
                    }
                    break;
                case MONTH:
                    // The month cycle follows the same snap-and-skip rule as the week cycle, using
                    // the first day of the month.
                    Date firstDayOfMonth = DateUtils.getFirstDayOfMonth(startDate);
                    if (!balanceObjMap.containsKey(firstDayOfMonth)) {
                        startDate = firstDayOfMonth;
                    } else {
                        Date endDayOfMonth = DateUtils.getLastDayOfMonth(firstDayOfMonth);
                        if (balanceObjMap.subMap(firstDayOfMonth, endDayOfMonth).isEmpty()) {
                            if (startDate.compareTo(beginDate) < 0) {
                                startDate = DateUtils.getNextMonth(firstDayOfMonth, 1);
                            }
                            break;
                        }
                        // A month whose first day already has an entry is skipped to the next
                        // month's first day.
                        startDate = DateUtils.getNextMonth(firstDayOfMonth, 1);
                        continue;
                    }
                    // Example: begin date day 15 snaps to day 1, which is earlier, so the next
                    // month's first day is used.
                    if (startDate.compareTo(beginDate) < 0) {
                        startDate = DateUtils.getNextMonth(firstDayOfMonth, 1);
                    }
                    break;
                default:
                    break;
            }
            // Realigning can move past the range end, which stops the loop before a row is
            // created.
            if (startDate.compareTo(endDate) >= 0) {
                break;
            }
            // Each dimension is copied from the template under its mapped balance property.
            // Generated rows carry zero credit and debit.
            DynamicObject addBalanceObj = TmcDataServiceHelper.newDynamicObject(entityName);
            for (Map.Entry<String, String> entry : balanceMapConfig.getDimenProps().entrySet()) {
                addBalanceObj.set(entry.getValue(), billBalanceObj.get(entry.getValue()));
            }

            // Bill, org and currency come from the template, so genKeyCol sees the same values as
            // the bill's own rows.
            addBalanceObj.set(balanceMapConfig.getBillIdProp(), billBalanceObj.get(balanceMapConfig.getBillIdProp()));
            addBalanceObj.set(balanceMapConfig.getOrgProp(), billBalanceObj.get(balanceMapConfig.getOrgProp()));
            addBalanceObj.set(balanceMapConfig.getCurrencyProp(), billBalanceObj.get(balanceMapConfig.getCurrencyProp()));
            addBalanceObj.set(balanceMapConfig.getBizDateProp(), startDate);
            addBalanceObj.set(balanceMapConfig.getLstBalanceProp(), lstBalance);
            addBalanceObj.set(balanceMapConfig.getAmountProp(), lstBalance);
            // A carry row has no movement, so opening and closing are both lstBalance and valid
            // follows the same freeze rule as real rows.
            BigDecimal validBalance = getValidBalance(lstBalance.subtract(lstFreezeBalance), lstFreezeBalance);
            addBalanceObj.set(balanceMapConfig.getValiBalanceProp(), validBalance);
            addBalanceObj.set(balanceMapConfig.getDebitAmountProp(), BigDecimal.ZERO);
            addBalanceObj.set(balanceMapConfig.getCreditAmountProp(), BigDecimal.ZERO);
            String freezeBalanceProp = balanceMapConfig.getFreezeBalanceProp();
            if (addBalanceObj.containsProperty(freezeBalanceProp)) {
                addBalanceObj.set(freezeBalanceProp, lstFreezeBalance);
            }

            // 生成验证数据
            if (addBalanceObj.containsProperty("keycol")) {
                // The key column is computed after the business date is set, since genKeyCol
                // hashes that date.
                addBalanceObj.set("keycol", this.genKeyCol(addBalanceObj, balanceMapConfig));
            }

            // 余额、可用余额、冻结余额 不为空，才保存
            if (EmptyUtil.isNoEmpty(lstBalance) ||
                    EmptyUtil.isNoEmpty(validBalance) ||
                    EmptyUtil.isNoEmpty(lstFreezeBalance)) {
                // The row is only kept when balance, valid balance or freeze total is non-empty,
                // but the date still advances.
                balanceObjMap.put(startDate, addBalanceObj);
            }
            // Steps 7 days for week and 1 day for day; month and any other cycle step one month.
            switch (createBalCycleEnum) {
                case WEEK:
                    startDate = DateUtils.getNextDay(startDate, 7);
                    break;
                case DAY:
                    startDate = DateUtils.getNextDay(startDate, 1);
                    break;
                default:
                    startDate = DateUtils.getNextMonth(startDate, 1);
                    break;
            }
        }
    }

    /**
     * 获取单据余额
     */
    private List<DynamicObject> getBillBalances(String billBalEntity, String[] fieldNames,
                                                DataSet dsBillData, BalanceMapConfig balanceMapConfig) {

        // Builds one balance object per amount row, in the data set's date order.
        List<DynamicObject> billBalances = new ArrayList<>(16);

        // Reading advances the data set, so a second call on the same set would return an empty
        // list.
        while (dsBillData.hasNext()) {
            Row row = dsBillData.next();
            DynamicObject balanceObj = TmcDataServiceHelper.newDynamicObject(billBalEntity);

            // Freeze movements default to zero when the set has no freeze columns.
            BigDecimal freezeCredit = BigDecimal.ZERO, freezeDebit = BigDecimal.ZERO;
            for (String fieldName : fieldNames) {
                switch (fieldName) {
                    // The freeze credit and debit columns are read aside instead of copied, since
                    // only their difference is stored.
                    case "freezecreditamount":
                        freezeCredit = row.getBigDecimal(fieldName);
                        break;
                    case "freezedebitamount":
                        freezeDebit = row.getBigDecimal(fieldName);
                        break;
                    default:
                        // Other columns are copied only when the balance entity has a property of
                        // the same name; the rest are dropped.
                        if (balanceObj.containsProperty(fieldName)) {
                            balanceObj.set(fieldName, row.get(fieldName));
                        }
                        break;
                }
            }
            // The row's freeze movement is credit minus debit, for example 30 minus 10 gives 20;
            // updateFreezeBalance later adds it to the running total.
            if (balanceObj.containsProperty(balanceMapConfig.getFreezeBalanceProp())) {
                balanceObj.set(balanceMapConfig.getFreezeBalanceProp(), freezeCredit.subtract(freezeDebit));
            }
            // The key column is computed after all fields are copied, since it reads bill, date,
            // org and currency.
            if (balanceObj.containsProperty("keycol")) {
                balanceObj.set("keycol", this.genKeyCol(balanceObj, balanceMapConfig));
            }
            billBalances.add(balanceObj);
        }
        return billBalances;
    }

    /**
     * 用于验证单据日期、单据标识的数据是否一致
     */
    private String genKeyCol(DynamicObject balanceObj, BalanceMapConfig balanceMapConfig) {
        // A row without a business date gets a single space in place of a digest.
        Date bizDate = balanceObj.getDate(balanceMapConfig.getBizDateProp());
        // The space is returned as is and never hashed.
        if (bizDate == null) {
            return " ";
        }
        //chk:单据标识:%,单据日期:%,组织:%,币别:%,
        String keyCol = String.format(KEY_COL, balanceMapConfig.getBillIdProp(), balanceObj.getLong(balanceMapConfig.getBillIdProp()),
                balanceMapConfig.getBizDateProp(), new Timestamp(bizDate.getTime()), balanceMapConfig.getOrgProp(),
                balanceObj.getLong(balanceMapConfig.getOrgProp()), balanceMapConfig.getCurrencyProp(),
                balanceObj.getLong(balanceMapConfig.getCurrencyProp()));
        // The text "bill:1,date:T,org:2,cur:3," built from property names and values is hashed to
        // a Base64 SHA-256 string, so equal bill, timestamp, org and currency give equal keys.
        return TmcDigestHelper.getSHA256Base64Str(keyCol);
    }
}
