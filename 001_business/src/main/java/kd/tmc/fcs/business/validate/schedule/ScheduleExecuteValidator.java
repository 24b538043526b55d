/*
 * Rejects manual execution of schedule records that are disabled, adding a per-record error that
 * names the record's number while enabled records pass.
 */
package kd.tmc.fcs.business.validate.schedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * 手工执行校验
 */
public class ScheduleExecuteValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds enable and number to the base field list so both are loaded on each data entity before
     * validate reads them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("enable");
        selector.add("number");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedData : extendedDataEntities) {
            DynamicObject dataEntity = extendedData.getDataEntity();

            // Only an enable value equal to the disable enum's value is rejected; any other value,
            // including null, passes.
            if (BaseEnableEnum.DISABLE.getValue().equals(dataEntity.getString("enable"))) {
                // 手工执行失败，【编码：%s】为禁用状态。
                addErrorMessage(extendedData, ResManager.loadKDString("手工执行失败，【编码：%s】为禁用状态。", "ScheduleExecuteValidator_0", "tmc-fcs-business", new Object[]{dataEntity.getString("number")}));
            }
        }
    }
}
