// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.BalanceModelBean;
import kd.tmc.fbp.common.enums.CalFormulaEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BalanceModelHelper {
    /**
     * The cards of a balance model (fcs_balancemodel) for one bank account (am_accountbank) and currency:
     * first the model's result as a bank card, then a calc card for each row with a bill: the sum of the
     * row's amount field over the bill's rows whose account and currency fields hold the given ones and
     * that meet the row's condition, added to or subtracted from the result as the row's formula says.
     * Rows served by a micro service name no bill and make no card here.
     */
    public static List<BalanceModelBean> getBalaceModelBeanList(Long modelId, long accountId, long currencyId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "fcs_balancemodel");
        DynamicObject account = BusinessDataServiceHelper.loadSingle(accountId, "am_accountbank");
        DynamicObject bank = account == null ? null : account.getDynamicObject("bank");
        DynamicObject modelType = model.getDynamicObject("modeltype");
        String now = DateUtils.formatString(DateUtils.getCurrentTime(), "yyyy-MM-dd HH:mm:ss");
        BalanceModelBean head = new BalanceModelBean();
        head.setCalCard(false);
        head.setBalanceType(modelType == null ? model.getString("name") : modelType.getString("name"));
        head.setBankType(bank == null ? null : bank.getString("banktype"));
        head.setBank(bank == null ? null : bank.getString("name"));
        head.setBankLogo(bank == null ? null : bank.getString("logo"));
        head.setAccount(account == null ? "&nbsp;" : account.getString("number"));
        List<BalanceModelBean> beans = new ArrayList<>();
        beans.add(head);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : model.getDynamicObjectCollection("entry")) {
            DynamicObject calBill = row.getDynamicObject("calbill");
            if (calBill == null) {
                continue;
            }
            String entity = calBill.getString("number");
            List<QFilter> filters = new ArrayList<>();
            if (EmptyUtil.isNoEmpty(row.getString("accountprop"))) {
                filters.add(new QFilter(row.getString("accountprop"), "=", accountId));
            }
            if (EmptyUtil.isNoEmpty(row.getString("currencyprop"))) {
                filters.add(new QFilter(row.getString("currencyprop"), "=", currencyId));
            }
            String condition = row.getString("applycondition_tag");
            if (EmptyUtil.isNoEmpty(condition)) {
                FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity),
                        SerializationUtils.fromJsonString(condition, CRCondition.class).getFilterCondition(), true);
                builder.buildFilter(true);
                filters.add(builder.getQFilter());
            }
            BigDecimal amount = BigDecimal.ZERO;
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject r : QueryServiceHelper.query(entity, "id," + row.getString("amountprop") + " amount",
                    filters.toArray(new QFilter[0]))) {
                amount = amount.add(r.getBigDecimal("amount") == null ? BigDecimal.ZERO : r.getBigDecimal("amount"));
                ids.add(r.getLong("id"));
            }
            BalanceModelBean bean = new BalanceModelBean();
            bean.setCalCard(true);
            bean.setCalFormula(row.getString("calformula"));
            bean.setExplain(row.getString("explain"));
            bean.setCalBillName(calBill.getString("name"));
            bean.setAmount(amount);
            bean.setDetailEntity(entity);
            bean.setDetailIds(ids);
            bean.setShowDetail(!ids.isEmpty());
            beans.add(bean);
            boolean subtract = CalFormulaEnum.SUBTRACT.getValue().equals(row.getString("calformula"));
            total = subtract ? total.subtract(amount) : total.add(amount);
        }
        head.setAmount(total);
        for (BalanceModelBean bean : beans) {
            bean.setCurrency(currencyId);
            bean.setAccountId(accountId);
            bean.setCompanyId(account == null ? null : account.getLong("company_id"));
            bean.setLastTimeStr(now);
        }
        return beans;
    }
}
