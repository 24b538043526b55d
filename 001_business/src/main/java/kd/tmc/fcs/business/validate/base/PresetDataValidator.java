/*
 * Rejects every entity whose ispreset flag is set, adding one error per such entity with a message
 * that preset data cannot be disabled or deleted.
 */
package kd.tmc.fcs.business.validate.base;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 预设数据校验
 */
public class PresetDataValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> list = super.getSelector();
        // ispreset is appended to the inherited selector list because validate reads it.
        list.add("ispreset");
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            if (dataEntity.getDataEntity().getBoolean("ispreset")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置的数据不允许禁用或删除。", "PresetDataValidator_0", "tmc-fcs-business", new Object[0]));
            }
        }
    }
}
