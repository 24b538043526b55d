/*
 * Builds a per-bill balance data set from a bill-dimension configuration. It reads the bills,
 * collects their amount movements, opening amounts and freeze or thaw records from the configured
 * source entities, and sums them per bill and business date. getBillAmountBalance drives the flow:
 * it calls getSelectProps for the bill query, getAmountDataSet twice (movements, then opening
 * amounts) and getFreezeAmountDataSet. It then calls getFreezeBillAmount or getEmptyBillDataSet as
 * the data requires. All data access goes through the BillDimDataDAOService given to the
 * constructor, and each helper reads the shared bill data set through copies because the bill rows
 * are needed again for the final join.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.bean.EntityPropInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.AmountMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.FreezeMapConfig;
import kd.tmc.fcs.common.enums.BillFrozenTypeEnum;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;
import kd.tmc.fcs.common.enums.LoanSignEnum;

/**
 * desc: 单据维度余额服务
 */
public class BillDimDataService {

    /**
     * Amount written in getFreezeAmountDataSet for a whole-account freeze or thaw in place of a
     * row amount; CHECK_FREEZE_AMOUNT holds the same value as a BigDecimal.
     */
    public final static String MAX_FREEZE_AMOUNT = "999999999999";
    public final static BigDecimal CHECK_FREEZE_AMOUNT = new BigDecimal(MAX_FREEZE_AMOUNT);

    private BillDimDataDAOService operateService = null;


    public BillDimDataService(BillDimDataDAOService operateService) {
        this.operateService = operateService;
    }

    /**
     * Returns one row per bill and business date with summed debit and credit amounts, joined to
     * the bill's organisation, currency, dimension and date fields. freezedebitamount and
     * freezecreditamount are added only when freeze rows were found. When no bill matches, the
     * bill query's empty result is returned; when bills match but nothing moved, each bill gets a
     * single zero row at the begin date.
     */
    public DataSet getBillAmountBalance(BillDimBalanceParam param) {
        BillDimBalanceConfig dimConfig = param.getDimConfig();
        Date beginDate = param.getBeginDate();
        Date endDate = param.getEndDate();

        String billEntity = dimConfig.getBillEntity();
        EntityPropInfo dimenProp = getSelectProps(dimConfig);

        // The configured filter is copied so the and() calls below extend only this query, not the
        // filter kept in the configuration; with no filter, 1 = 1 gives a base to add to.
        QFilter condition = dimConfig.getCondition() == null ? null : dimConfig.getCondition().copy();
        if (condition == null) {
            condition = new QFilter("1", QCP.equals, 1);
        }

        //传入了单据Id集合时按单据过滤
        if (EmptyUtil.isNoEmpty(param.getBillIds())) {
            condition.and(dimConfig.getBillIdProp(), QCP.in, param.getBillIds());
        }

        String endDateProp = dimConfig.getEndDateProp();

        if (EmptyUtil.isNoEmpty(endDateProp) && (beginDate != null || endDate != null)) {
            // Keeps bills with no end date or an end date on or after the earlier of the given
            // bounds, that is, bills still open somewhere in the range; with one bound given, only
            // that test is added.
            QFilter filter = QFilter.isNull(endDateProp);
            if (endDate != null) {
                filter.or(endDateProp, QCP.large_equals, endDate);
            }
            if (beginDate != null) {
                filter.or(endDateProp, QCP.large_equals, beginDate);
            }
            condition.and(filter);
        }

        DataSet dsBill = operateService.queryBillDataSet(billEntity, dimenProp.getQueryProps(), condition);

        // An empty bill query is returned as is, so the result then has the bill query's columns
        // rather than the balance columns.
        if (dsBill.isEmpty()) {
            //无数据返回
            return dsBill;
        }

        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();

        String balBillIdProp = balanceMapConfig.getBillIdProp(); //余额的单据ID字段
        String balBizDateProp = balanceMapConfig.getBizDateProp();//余额的单据日期字段
        // The list must stay mutable because getFreezeBillAmount appends the two freeze columns to
        // it, and every later use (empty rows, summing, final select) must see them.
        List<String> amountProps = new ArrayList<>(Arrays.asList(balanceMapConfig.getDebitAmountProp(),
                balanceMapConfig.getCreditAmountProp()));

        //分录处理
        //单据变动
        DataSet dsBillAmount = getAmountDataSet(dsBill, dimConfig.getAmountEntry(),
                balanceMapConfig, beginDate, endDate, Boolean.FALSE);

        //期初数据
        DataSet dsInitData = getAmountDataSet(dsBill, dimConfig.getInitAmountEntry(),
                balanceMapConfig, beginDate, endDate, Boolean.TRUE);

        // Either part is null when its entry list is empty, since getAmountDataSet only builds a
        // data set inside its loop.
        if (dsInitData != null) {
            dsBillAmount = dsBillAmount != null ? dsBillAmount.union(dsInitData) : dsInitData;
        }

        //冻结单据
        DataSet dsFreeze = getFreezeAmountDataSet(dsBill, dimConfig.getFreezeEntry(),
                balanceMapConfig, beginDate, endDate);

        //数据合并，并计算
        if (dsFreeze != null && !dsFreeze.isEmpty()) {
            dsBillAmount = getFreezeBillAmount(amountProps, dsBillAmount, dsFreeze);
        }

        if (dsBillAmount == null || dsBillAmount.isEmpty()) {
            // Reached when no entry produced a row; each bill then gets zero amounts at the begin
            // date, or at today's date when no begin date was given.
            return getEmptyBillDataSet(dsBill, balBizDateProp, beginDate, amountProps);
        }

        List<String> selectProps = new ArrayList<>(Arrays.asList(balBillIdProp, balBizDateProp));
        selectProps.addAll(amountProps);
        // An update by day, week or month gives each bill without movement in the range a zero row
        // at the begin date, so that it is carried forward too.
        if (beginDate != null && !CreateBalCycleEnum.isAmount(dimConfig.getCreateBalCycle())) {
            // Distinct ids of bills with any movement; both sides are copied so dsBillAmount and
            // dsBill stay readable for the union and the final join.
            DataSet dsMoved = dsBillAmount.copy().select(new String[]{balBillIdProp + " as movedbillid"}).distinct();
            // A left join filtered on a null movedbillid keeps only bills absent from dsMoved; for
            // example, bills 1, 2 and 3 with movement only on 2 give zero rows for 1 and 3. The
            // select on those rows puts their columns in dsBillAmount's order for the union.
            DataSet dsQuiet = dsBill.copy().leftJoin(dsMoved).on(balBillIdProp, "movedbillid")
                    .select(dsBill.getRowMeta().getFieldNames(), new String[]{"movedbillid"}).finish().filter("movedbillid=null");
            dsBillAmount = dsBillAmount.union(getEmptyBillDataSet(dsQuiet, balBizDateProp, beginDate, amountProps)
                    .select(selectProps.toArray(new String[0])));
        }

        //Step1:余额按期间合并处理
        GroupbyDataSet dsGroupBillAmount = dsBillAmount.groupBy(new String[]{balBillIdProp, balBizDateProp});

        // Summing per bill id and business date merges same-day movements, opening amounts, freeze
        // rows and zero rows; for example, debits of 100 and 50 for one bill on one day become one
        // row with debit 150.
        for (String amountProp : amountProps) {
            dsGroupBillAmount = dsGroupBillAmount.sum(amountProp);
        }

        dsBillAmount = dsGroupBillAmount.finish();

        //Step2:连接业务单据
        Set<String> props = dimenProp.getProps().stream().map(p -> p.getName()).collect(Collectors.toSet());
        // The bill id already comes from the summed side, so it is dropped from the bill-side
        // fields to avoid selecting it twice.
        props.remove(balBillIdProp);

        // Adds the bill's organisation, currency, dimension and date fields to each summed row by
        // matching the bill id.
        dsBillAmount = dsBillAmount.join(dsBill)
                .on(balBillIdProp, balBillIdProp)
                .select(selectProps.toArray(new String[0]), props.toArray(new String[0]))
                .finish();

        return dsBillAmount;
    }

    /**
     * Merges freeze rows into the amount data set. Movement rows get zero freeze columns appended
     * as freezedebitamount then freezecreditamount, which matches the column order of
     * getFreezeAmountDataSet's groupBy, so the union lines up. With no movement rows, the freeze
     * rows are used alone.
     */
    private DataSet getFreezeBillAmount(List<String> amountProps, DataSet dsBillAmount, DataSet dsFreeze) {
        if (dsBillAmount != null) {
            dsBillAmount = dsBillAmount.addField("0", "freezedebitamount");
            dsBillAmount = dsBillAmount.addField("0", "freezecreditamount");
            dsBillAmount = dsBillAmount.union(dsFreeze);
        } else {
            dsBillAmount = dsFreeze;
        }

        // Extends the caller's list so the later empty rows, sums and selects include the freeze
        // columns.
        amountProps.add("freezedebitamount");
        amountProps.add("freezecreditamount");
        return dsBillAmount;
    }

    /**
     * Builds one row per bill with each missing amount column set to zero and the business date
     * set to beginDate, or to the current date when beginDate is null. An existing business-date
     * column is removed first so it is replaced rather than duplicated.
     */
    private DataSet getEmptyBillDataSet(DataSet dsBill, String balBizDateProp, Date beginDate, List<String> amountProps) {
        //无余额数据时，返回空明细
        Set<String> fieldNames = Arrays.stream(dsBill.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        for (String amountProp : amountProps) {
            if (!fieldNames.contains(amountProp)) {
                dsBill = dsBill.addField("0", amountProp);
            }
        }

        if (fieldNames.contains(balBizDateProp)) {
            dsBill = dsBill.removeFields(new String[]{balBizDateProp});
        }

        if (beginDate == null) {
            beginDate = DateUtils.getCurrentDate();
        }

        dsBill = dsBill.addField(String.format("to_date('%s', 'yy-MM-dd')",
                        DateUtils.formatString(beginDate, "yyyy-MM-dd")),
                balBizDateProp);
        return dsBill;
    }

    /**
     * Pairs each bill field to read with its name in the balance data. Bill id, organisation and
     * currency take the balance config's names; dimension fields take their mapped name or,
     * without a mapping, their own name; start and end dates become startdate and enddate.
     */
    private EntityPropInfo getSelectProps(BillDimBalanceConfig dimConfig) {
        BalanceMapConfig balanceMapConfig = dimConfig.getBillBalConfig();

        EntityPropInfo dimenProp = new EntityPropInfo();
        dimenProp.addProp(dimConfig.getBillIdProp(), balanceMapConfig.getBillIdProp())
                .addProp(dimConfig.getOrgProp(), balanceMapConfig.getOrgProp())
                .addProp(dimConfig.getCurrencyProp(), balanceMapConfig.getCurrencyProp());

        for (String prop : dimConfig.getDimenProps()) {
            dimenProp.addProp(prop, balanceMapConfig.getDimenProps().getOrDefault(prop, prop));
        }

        if (EmptyUtil.isNoEmpty(dimConfig.getStartDateProp())) {
            dimenProp.addProp(dimConfig.getStartDateProp(), "startdate");
        }
        if (EmptyUtil.isNoEmpty(dimConfig.getEndDateProp())) {
            dimenProp.addProp(dimConfig.getEndDateProp(), "enddate");
        }


        // Destination fields of amount and freeze entries are read under their own names so
        // getAmountDataSet and getFreezeAmountDataSet can join source rows on them.
        for (AmountMapConfig config : dimConfig.getAmountEntry()) {
            if (EmptyUtil.isNoEmpty(config.getDestBillProp())) {
                dimenProp.addProp(config.getDestBillProp(), config.getDestBillProp());
            }
        }

        for (FreezeMapConfig config : dimConfig.getFreezeEntry()) {
            if (EmptyUtil.isNoEmpty(config.getDestBillProp())) {
                dimenProp.addProp(config.getDestBillProp(), config.getDestBillProp());
            }
        }
        return dimenProp;
    }

    /**
     * Returns the union of the rows from all entries, each with bill id, business date, debit and
     * credit; an empty entry list gives null. isInit selects the opening-amount query instead of
     * the movement query.
     */
    private DataSet getAmountDataSet(DataSet dsBill, List<AmountMapConfig> amountEntry, BalanceMapConfig balanceMapConfig,
                                     Date beginDate, Date endDate, boolean isInit) {
        DataSet dsAmount = null;
        String balBillIdProp = balanceMapConfig.getBillIdProp();
        String balDebitAmountProp = balanceMapConfig.getDebitAmountProp();
        String balCreditAmountProp = balanceMapConfig.getCreditAmountProp();
        String balBizDateProp = balanceMapConfig.getBizDateProp();

        // The caller keeps using dsBill after this call, and a join uses up what it reads, so each
        // entry's join runs on its own copy.
        int size = amountEntry.size();
        for (int i = 0; i < size; i++) {
            AmountMapConfig amountInfo = amountEntry.get(i);
            String billEntity = amountInfo.getBillEntity();
            // The loan sign decides which side carries the amount and which gets the literal 0: a
            // credit entry with amount 100 yields debit 0 and credit 100, and any other sign
            // yields debit 100 and credit 0.
            boolean isCredit = LoanSignEnum.isCredit(amountInfo.getLoanSign());
            EntityPropInfo dimenProp = new EntityPropInfo();
            String queryProps = dimenProp.addProp(amountInfo.getSrcBillProp(), balBillIdProp)
                    .addProp(amountInfo.getBizDateProp(), balBizDateProp)
                    .addProp(isCredit ? "0" : amountInfo.getAmountProp(), balDebitAmountProp)
                    .addProp(isCredit ? amountInfo.getAmountProp() : "0", balCreditAmountProp)
                    .getQueryProps();

            // Rows without a business date are always excluded, and dates are limited to whichever
            // range bounds are given.
            QFilter condition = amountInfo.getCondition();
            if (condition == null) {
                condition = QFilter.isNotNull(amountInfo.getBizDateProp());
            } else {
                condition = condition.and(QFilter.isNotNull(amountInfo.getBizDateProp()));
            }

            if (beginDate != null) {
                condition.and(amountInfo.getBizDateProp(), QCP.large_equals, beginDate);
            }
            if (endDate != null) {
                condition.and(amountInfo.getBizDateProp(), QCP.less_equals, endDate);
            }

            String destBillProp = amountInfo.getDestBillProp();

            DataSet dataSet;
            if (isInit) {
                dataSet = operateService.queryBillInitAmountDataSet(billEntity, queryProps, condition);
            } else {
                dataSet = operateService.queryBillAmountDataSet(billEntity, queryProps, condition);
            }

            // With a destination field, the source row's id is matched against that field of the
            // bill and replaced by the bill's own id, so the amount is booked to the bill that
            // points to the source. Without one, the source id is taken as the bill id, and the
            // join keeps only rows for bills in dsBill.
            if (EmptyUtil.isNoEmpty(destBillProp)) {
                dataSet = dataSet.join(dsBill.copy())
                        .on(balBillIdProp, destBillProp)
                        .select(new String[]{balBizDateProp, balDebitAmountProp, balCreditAmountProp},
                                new String[]{balBillIdProp})
                        .finish().select(new String[]{balBillIdProp, balBizDateProp, balDebitAmountProp, balCreditAmountProp});
            } else {
                dataSet = dsBill.copy().join(dataSet)
                        .on(balBillIdProp, balBillIdProp)
                        .select(new String[]{balBillIdProp},
                                new String[]{balBizDateProp, balDebitAmountProp, balCreditAmountProp})
                        .finish();
            }

            dsAmount = dsAmount == null ? dataSet : dsAmount.union(dataSet);
        }

        return dsAmount;
    }

    private DataSet getFreezeAmountDataSet(DataSet dsBill, List<FreezeMapConfig> freezeEntry,
                                           BalanceMapConfig balanceMapConfig, Date beginDate, Date endDate) {

        // Returns null for no entries; otherwise returns freeze and thaw records summed per bill
        // and business date, with zero debit and credit columns so the rows can be unioned with
        // movement rows.
        if (EmptyUtil.isEmpty(freezeEntry)) {
            return null;
        }

        String balBillIdProp = balanceMapConfig.getBillIdProp();
        String balAmountProp = balanceMapConfig.getAmountProp();
        String balDebitAmountProp = balanceMapConfig.getDebitAmountProp();
        String balCreditAmountProp = balanceMapConfig.getCreditAmountProp();
        String balBizDateProp = balanceMapConfig.getBizDateProp();

        DataSet dsFreeze = null;
        int size = freezeEntry.size();
        for (int i = 0; i < size; i++) {
            FreezeMapConfig config = freezeEntry.get(i);
            String billEntity = config.getBillEntity();
            EntityPropInfo dimenProp = new EntityPropInfo();
            String queryProps = dimenProp.addProp(config.getSrcBillProp(), balBillIdProp)
                    .addProp(config.getBizDateProp(), balBizDateProp)
                    .addProp(config.getAmountProp(), balAmountProp)
                    .addProp(config.getFreezeTypeProp(), "freezetype")
                    .getQueryProps();

            // With no configured filter, 1 = 1 gives the date bounds a base; unlike the amount
            // query, rows without a business date are not excluded here.
            QFilter condition = config.getCondition();
            if (condition == null) {
                condition = new QFilter("1", QCP.equals, 1);
            }
            if (beginDate != null) {
                condition.and(config.getBizDateProp(), QCP.large_equals, beginDate);
            }
            if (endDate != null) {
                condition.and(config.getBizDateProp(), QCP.less_equals, endDate);
            }

            DataSet dataSet = operateService.queryBillFreezeDataSet(billEntity, queryProps, condition);
            String destBillProp = config.getDestBillProp();
            // Only entries with a destination field are joined to the bills and re-keyed to the
            // bill id; other entries keep all queried rows.
            if (EmptyUtil.isNoEmpty(destBillProp)) {
                dataSet = dataSet.join(dsBill.copy())
                        .on(balBillIdProp, destBillProp)
                        .select(new String[]{balBizDateProp, balAmountProp, "freezetype"},
                                new String[]{balBillIdProp})
                        .finish().select(new String[]{balBillIdProp, balBizDateProp, balAmountProp, "freezetype"});
            }

            dsFreeze = dsFreeze == null ? dataSet : dsFreeze.union(dataSet);
        }

        // An empty union is returned before the extra fields are added, and getBillAmountBalance
        // then skips the freeze merge.
        if (dsFreeze == null || dsFreeze.isEmpty()) {
            return dsFreeze;
        }

        dsFreeze = dsFreeze.addField("0", balDebitAmountProp);
        dsFreeze = dsFreeze.addField("0", balCreditAmountProp);

        //冻结类型
        String creditAmountExpr = String.format("case %1$s when '%2$s' then %3$s when '%4$s' then %5$s else 0 end",
                "freezetype",
                BillFrozenTypeEnum.AMOUNT_FROZEN.getValue(), balAmountProp,
                BillFrozenTypeEnum.ACCOUNT_FROZEN.getValue(), MAX_FREEZE_AMOUNT);

        // Freeze records go to freezecreditamount: an amount freeze adds its amount, an account
        // freeze adds MAX_FREEZE_AMOUNT, and other types add 0.
        dsFreeze = dsFreeze.addField(creditAmountExpr, "freezecreditamount");

        //解冻类型
        String debitAmountExpr = String.format("case %1$s when '%2$s' then %3$s when '%4$s' then %5$s else 0 end",
                "freezetype",
                BillFrozenTypeEnum.AMOUNT_THAW.getValue(), balAmountProp,
                BillFrozenTypeEnum.ACCOUNT_THAW.getValue(), MAX_FREEZE_AMOUNT);
        // Thaw records mirror this in freezedebitamount; for example, an amount freeze of 500 and
        // an amount thaw of 200 on one day sum to credit 500 and debit 200 in one row.
        dsFreeze = dsFreeze.addField(debitAmountExpr, "freezedebitamount");

        // The raw amount is removed once it is split into the two freeze columns.
        dsFreeze = dsFreeze.removeFields(new String[]{balAmountProp});

        // Merges the records of one bill and day; getFreezeBillAmount relies on the column order
        // produced here.
        dsFreeze = dsFreeze.groupBy(new String[]{balBillIdProp, balBizDateProp})
                .sum(balDebitAmountProp)
                .sum(balCreditAmountProp)
                .sum("freezedebitamount")
                .sum("freezecreditamount")
                .finish();

        return dsFreeze;
    }


}
