/*
 * Turns one saved bill-dimension balance configuration record into a BillDimBalanceConfig.
 * getBillDimBalanceConfig reads the header fields and the comma-wrapped dimension list first. It
 * then reads the three entry collections (initial amounts, submitted amounts, freezes), turning
 * each entry's stored grid filter into a QFilter through getFilterGridFilter. Last, it hands the
 * balance-field mapping rows to fillBillBalConfig, which writes into the BalanceMapConfig held by
 * that same config object. Every entry row must reference a bill entity, because the entity number
 * is read straight from that reference.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.business.opservice.billbalance.config.AmountMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BalanceMapConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;
import kd.tmc.fcs.business.opservice.billbalance.config.FreezeMapConfig;
import kd.tmc.fcs.common.enums.BillBalanceMapEnum;

/**
 * 单据维度余额处理协助者
 **/
public class BillDimBalanceHelper {

    /**
     * The bill entity number read first serves as the config's bill entity and as the entity the
     * header filter is parsed against.
     */
    public static BillDimBalanceConfig getBillDimBalanceConfig(DynamicObject billDim) {
        // 单据过滤条件QFilter
        String billEntity = billDim.getString("billentity.number");
        // The filter is null when no filter tag is stored, so the config may carry no bill filter
        // at all.
        QFilter billFilter = getFilterGridFilter(billDim.getString("billfilter_tag"), billEntity);
        BillDimBalanceConfig dimConfig = BillDimBalanceConfig.build(billEntity, billDim.getString("billbalentity.number"), billFilter);
        dimConfig.setBillIdProp(billDim.getString("billidprop"))
                .setOrgProp(billDim.getString("orgprop"))
                .setCurrencyProp(billDim.getString("currencyprop"))
                .setStartDateProp(billDim.getString("startdateprop"))
                .setEndDateProp(billDim.getString("enddateprop"))
                .setCreateBalCycle(billDim.getString("createbalcycle"));
        String dimenProps = billDim.getString("dimenprops");
        // The value ",," is skipped because stripping its two outer commas would leave an empty
        // string and add one empty dimension prop.
        if (EmptyUtil.isNoEmpty(dimenProps) && !dimenProps.equals(",,")) {
            // dimenprops is stored with a leading and trailing comma, so the first and last
            // characters are cut off before splitting. For example ",org,project," becomes
            // "org,project" and adds two dimension props.
            String[] split = dimenProps.substring(1, dimenProps.length() - 1).split(",");
            for (String dimenProp : split) {
                dimConfig.addDimenProp(dimenProp);
            }
        }

        // 单据初始金额配置信息
        DynamicObjectCollection initAmountEntry = billDim.getDynamicObjectCollection("initamountentry");
        // Each initial-amount row becomes one AmountMapConfig built against its own entity, with
        // its own optional filter, source, date and amount fields, and the ie_loansign value.
        for (DynamicObject entry : initAmountEntry) {
            String entityNumber = entry.getDynamicObject("ie_billentity").getString("number");
            QFilter filter = getFilterGridFilter(entry.getString("ie_filter_tag"), entityNumber);
            AmountMapConfig amountMapConfig = AmountMapConfig.build(entityNumber,
                    entry.getString("ie_srcbillprop"), entry.getString("ie_bizdateprop"),
                    entry.getString("ie_amountprop"), entry.getString("ie_loansign"), filter)
                    .setDestBillProp(entry.getString("ie_destbillprop"));
            dimConfig.addInitAmountEntry(amountMapConfig);
        }

        // 单据提交金额配置信息
        DynamicObjectCollection amountEntry = billDim.getDynamicObjectCollection("amountentry");
        // Submitted-amount rows use the same mapping as the initial rows, with the ae_ prefix, but
        // go into a separate list on the config.
        for (DynamicObject entry : amountEntry) {
            String entityNumber = entry.getDynamicObject("ae_billentity").getString("number");
            QFilter filter = getFilterGridFilter(entry.getString("ae_filter_tag"), entityNumber);
            AmountMapConfig amountMapConfig = AmountMapConfig.build(entityNumber,
                    entry.getString("ae_srcbillprop"), entry.getString("ae_bizdateprop"),
                    entry.getString("ae_amountprop"), entry.getString("ae_loansign"), filter)
                    .setDestBillProp(entry.getString("ae_destbillprop"));
            dimConfig.addAmountEntry(amountMapConfig);
        }

        //单据冻结配置信息
        DynamicObjectCollection freezeEntry = billDim.getDynamicObjectCollection("freezeentry");
        // Freeze rows use FreezeMapConfig, which takes a freeze type field where the amount rows
        // take the sign field.
        for (DynamicObject entry : freezeEntry) {
            String entityNumber = entry.getDynamicObject("fe_billentity").getString("number");
            QFilter filter = getFilterGridFilter(entry.getString("fe_filter_tag"), entityNumber);
            FreezeMapConfig freezeMapConfig = FreezeMapConfig.build(entityNumber,
                    entry.getString("fe_srcbillprop"), entry.getString("fe_bizdateprop"),
                    entry.getString("fe_amountprop"), entry.getString("fe_freezetypeprop"), filter)
                    .setDestBillProp(entry.getString("fe_destbillprop"));
            dimConfig.addFreezeAmountEntry(freezeMapConfig);
        }

        // This runs last, so the balance-entity field mappings land in the BalanceMapConfig owned
        // by the config that is returned.
        fillBillBalConfig(billDim, dimConfig.getBillBalConfig());
        return dimConfig;
    }

    /**
     * Matches each row's be_balprop against BillBalanceMapEnum and stores be_balselprop as the
     * chosen property for that slot. If two rows share a fixed key, the later row's setter call
     * overwrites the earlier one.
     */
    private static void fillBillBalConfig(DynamicObject billDim, BalanceMapConfig balanceMapConfig) {
        // 单据余额配置信息
        DynamicObjectCollection billBalEntry = billDim.getDynamicObjectCollection("billbalentry");
        for (DynamicObject entry : billBalEntry) {
            String balProp = entry.getString("be_balprop");
            String balSelProp = entry.getString("be_balselprop");
            // Null means the key is not one of the fixed balance fields, so the else branch keeps
            // the row as an extra dimension mapping instead.
            BillBalanceMapEnum propEnum = BillBalanceMapEnum.getEnum(balProp);
            if (propEnum != null) {
                switch (propEnum) {
                    case ID:
                        balanceMapConfig.setBillIdProp(balSelProp);
                        break;
                    case ORG:
                        balanceMapConfig.setOrgProp(balSelProp);
                        break;
                    case CURRENCY:
                        balanceMapConfig.setCurrencyProp(balSelProp);
                        break;
                    case BIZDATE:
                        balanceMapConfig.setBizDateProp(balSelProp);
                        break;
                    case AMOUNT:
                        balanceMapConfig.setAmountProp(balSelProp);
                        break;
                    case DEBITAMOUNT:
                        balanceMapConfig.setDebitAmountProp(balSelProp);
                        break;
                    case CREDITAMOUNT:
                        balanceMapConfig.setCreditAmountProp(balSelProp);
                        break;
                    case VALIBALANCE:
                        balanceMapConfig.setValiBalanceProp(balSelProp);
                        break;
                    case LSTBALANCE:
                        balanceMapConfig.setLstBalanceProp(balSelProp);
                        break;
                    case FREEZEBALANCE:
                        balanceMapConfig.setFreezeBalanceProp(balSelProp);
                        break;
                    // Any other enum constant is ignored and leaves the balance config unchanged.
                    default:
                }
            } else {
                balanceMapConfig.addDimenProp(balProp, balSelProp);
            }
        }
    }

    /**
     * 获取单据过滤条件QFilter
     *
     * @param filterTag 过滤条件字符串，状态为gridfilter
     * @param entityName 过滤条件实体
     * @return QFilter
     */
    public static QFilter getFilterGridFilter(String filterTag, String entityName) {
        // Callers get null rather than an empty filter, so they must handle a missing filter
        // themselves.
        if (EmptyUtil.isEmpty(filterTag)) {
            return null;
        }

        // The tag holds the JSON of a grid FilterCondition. The entity's metadata is loaded so
        // that field names in the condition can be resolved when the QFilter is built.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), filterCondition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }
}
