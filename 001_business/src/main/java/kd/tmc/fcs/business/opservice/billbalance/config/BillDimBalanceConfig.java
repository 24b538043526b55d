/*
 * Collects what is needed to compute dimension balances for one bill entity: the bill and balance
 * entities, the names of the id, org and currency properties, optional start and end date
 * properties, a filter, a recalculation flag and a balance-creation cycle. Amount sources, initial
 * amount sources and freeze sources are held as lists of AmountMapConfig and FreezeMapConfig,
 * added one at a time. Dimension property names are held in a separate list. The BalanceMapConfig
 * it owns describes the property names of the target balance entity. That object is created along
 * with this one, so callers fill it through getBillBalConfig rather than replacing it.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.CreateBalCycleEnum;

/**
 * @description 余额管理业务配置类
 */
public class BillDimBalanceConfig {

    private String                      billEntity;

    private String                      billBalEntity;

    /**
     * The property names default to id, org and currency. Change them only when the bill entity
     * uses other names.
     */
    private String                      billIdProp      = "id";

    private String                      orgProp         = "org";

    private String                      currencyProp    = "currency";

    /**
     * No default is given, so both date property names stay null until they are set.
     */
    private String                      startDateProp;

    private String                      endDateProp;

    private QFilter                     condition;

    /**
     * Primitive boolean, so it is false until setReCalc(true) is called.
     */
    private boolean                     isReCalc;

    /**
     * Defaults to the value of CreateBalCycleEnum.AMOUNT.
     */
    private String                      createBalCycle  = CreateBalCycleEnum.AMOUNT.getValue();

    /**
     * These lists are mutable and allow duplicates. The capacity of 8 is only an initial size.
     */
    private List< String >              dimenProps      = new ArrayList<>( 8 );

    private List< AmountMapConfig >     amountEntry     = new ArrayList<>( 8 );

    private List< AmountMapConfig >     initAmountEntry = new ArrayList<>( 8 );

    private List< FreezeMapConfig >     freezeEntry     = new ArrayList<>( 8 );

    /**
     * Final and created eagerly, so getBillBalConfig never returns null and always returns the
     * same instance.
     */
    private final BalanceMapConfig      balanceMapConfig= new BalanceMapConfig();

    /**
     * Sets only the two entity names and the filter. Every other field keeps its default.
     */
    public static BillDimBalanceConfig build(String billEntity, String billBalEntity, QFilter condition) {
        return new BillDimBalanceConfig()
                .setBillEntity(billEntity)
                .setBillBalEntity(billBalEntity)
                .setCondition(condition);
    }

    public void addAmountEntry(AmountMapConfig amountInfo) {
        this.amountEntry.add(amountInfo);
    }

    public void addInitAmountEntry(AmountMapConfig amountInfo) {
        this.initAmountEntry.add(amountInfo);
    }

    public void addFreezeAmountEntry(FreezeMapConfig freezeInfo) {
        this.freezeEntry.add(freezeInfo);
    }

    /**
     * A value that EmptyUtil.isNoEmpty rejects is dropped silently instead of stored, so names
     * added here are never empty.
     */
    public void addDimenProp(String prop) {
        if (EmptyUtil.isNoEmpty(prop)) {
            this.dimenProps.add(prop);
        }
    }

    public String getBillEntity() {
        return billEntity;
    }

    public BillDimBalanceConfig setBillEntity( String billEntity ) {
        this.billEntity = billEntity;
        return this;
    }

    public String getBillBalEntity() {
        return billBalEntity;
    }

    public BillDimBalanceConfig setBillBalEntity( String billBalEntity ) {
        this.billBalEntity = billBalEntity;
        return this;
    }

    public String getBillIdProp() {
        return billIdProp;
    }

    public BillDimBalanceConfig setBillIdProp( String billIdProp ) {
        this.billIdProp = billIdProp;
        return this;
    }

    public String getOrgProp() {
        return orgProp;
    }

    public BillDimBalanceConfig setOrgProp( String orgProp ) {
        this.orgProp = orgProp;
        return this;
    }

    public String getCurrencyProp() {
        return currencyProp;
    }

    public BillDimBalanceConfig setCurrencyProp( String currencyProp ) {
        this.currencyProp = currencyProp;
        return this;
    }

    public String getStartDateProp() {
        return startDateProp;
    }

    public BillDimBalanceConfig setStartDateProp( String startDateProp ) {
        this.startDateProp = startDateProp;
        return this;
    }

    public String getEndDateProp() {
        return endDateProp;
    }

    public BillDimBalanceConfig setEndDateProp( String endDateProp ) {
        this.endDateProp = endDateProp;
        return this;
    }

    public QFilter getCondition() {
        return condition;
    }

    public BillDimBalanceConfig setCondition( QFilter condition ) {
        this.condition = condition;
        return this;
    }

    public boolean isReCalc() {
        return isReCalc;
    }

    public BillDimBalanceConfig setReCalc( boolean reCalc ) {
        isReCalc = reCalc;
        return this;
    }

    public String getCreateBalCycle() {
        return createBalCycle;
    }

    public BillDimBalanceConfig setCreateBalCycle( String createBalCycle ) {
        this.createBalCycle = createBalCycle;
        return this;
    }

    /**
     * Returns the stored list itself, so adding to it has the same effect as calling
     * addAmountEntry.
     */
    public List< AmountMapConfig > getAmountEntry() {
        return amountEntry;
    }

    public List< AmountMapConfig > getInitAmountEntry() {
        return initAmountEntry;
    }

    public List< FreezeMapConfig > getFreezeEntry() {
        return freezeEntry;
    }

    /**
     * Returns the live list, so adding through it skips the empty check that addDimenProp
     * performs.
     */
    public List< String > getDimenProps() {
        return dimenProps;
    }

    public BalanceMapConfig getBillBalConfig() {
        return balanceMapConfig;
    }
}
