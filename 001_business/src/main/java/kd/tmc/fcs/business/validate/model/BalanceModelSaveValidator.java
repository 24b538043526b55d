/*
 * Validates each row of a balance model's entry table and adds a row-numbered error for each
 * missing field. Three independent checks run on every row. Bill-type calculation sources need an
 * account and a currency, a linked application needs both link fields, and non-custom rows need a
 * calculation source. A single row can collect several errors.
 */
package kd.tmc.fcs.business.validate.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 余额模型保存校验器
 */
public class BalanceModelSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            // Rows are indexed from zero, so messages report i + 1; for example, the third row (i
            // = 2) is reported as row 3.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject calBill = entry.getDynamicObject("calbill");
                if (EmptyUtil.isNoEmpty(calBill)) {
                    String modelType = calBill.getString("modeltype");
                    // Only sources whose modeltype is exactly BillFormModel need calaccount and
                    // calcurrency, and each missing field gives its own error. Other model types
                    // skip both checks.
                    boolean isBill = "BillFormModel".equals(modelType);
                    if (isBill) {
                        String calAccount = entry.getString("calaccount");
                        if (EmptyUtil.isEmpty(calAccount)) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行:参与计算单据（或基础资料）是单据,必须维护【参与计算的银行账户名称】。", "BalanceModelSaveValidator_0", "tmc-fcs-business", new Object[]{i + 1}));
                        }
                        String calCurrency = entry.getString("calcurrency");
                        if (EmptyUtil.isEmpty(calCurrency)) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行:参与计算单据（或基础资料）是单据,必须维护【参与计算的币别】。", "BalanceModelSaveValidator_1", "tmc-fcs-business", new Object[]{i + 1}));
                        }
                    }
                }
                // This check is independent of calbill: any row with a linked application must
                // fill in both linkaccount and linkappname.
                DynamicObject linkApp = entry.getDynamicObject("linkapp");
                if (EmptyUtil.isNoEmpty(linkApp)) {
                    String linkAccount = entry.getString("linkaccount");
                    if (EmptyUtil.isEmpty(linkAccount)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行:关联应用（或基础资料）不为空,必须维护【适用账户与关联应用关系】。", "BalanceModelSaveValidator_2", "tmc-fcs-business", new Object[]{i + 1}));
                    }
                    String linkAppName = entry.getString("linkappname");
                    if (EmptyUtil.isEmpty(linkAppName)) {
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行:关联应用（或基础资料）不为空,必须维护【关联应用-关联属性】。", "BalanceModelSaveValidator_3", "tmc-fcs-business", new Object[]{i + 1}));
                    }
                }
                boolean isCustom = entry.getBoolean("custom");
                // Custom rows may leave calbill empty, but non-custom rows must set it. A
                // non-custom row with no calbill gets this error and none of the bill-type errors
                // above.
                if (!isCustom && EmptyUtil.isEmpty(calBill)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("第%s行:请维护【参与计算单据（或基础资料）】。", "BalanceModelSaveValidator_4", "tmc-fcs-business", new Object[]{i + 1}));
                }
            }
        }
    }
}
