/*
 * Checks confirmed snapshot export parameters, adding an error for each entity whose date field is
 * empty.
 */
package kd.tmc.fcs.business.validate.snap;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class SnapExportParamConfirmValidator extends AbstractTmcBizOppValidator {


    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject exportParam = dataEntity.getDataEntity();
                Date date = exportParam.getDate("date");
                // A missing date is recorded against its own entity instead of thrown, so every
                // entity in the batch is still checked.
                if (date == null) {
                    // 日期不能为空。
                    addErrorMessage(dataEntity, ResManager.loadKDString("日期不能为空。", "SnapExportParamConfirmValidator_0", "tmc-fcs-business", new Object[0]));
                }
            }
    }
}
