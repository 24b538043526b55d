/*
 * Checks that each batch change bill has at least one row in its entry collection, and adds an
 * error asking for change information if it has none. The rows themselves are not inspected.
 */
package kd.tmc.fcs.business.validate.billversion;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 单据版本批量变更校验器
 */
public class BillVersionBatchChangeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The entry collection is appended to the inherited selector list because validate reads
        // it.
        List<String> selector = super.getSelector();
        selector.add("entry");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            // Each bill with an empty collection gets one error, and the other bills in the same
            // call are still checked.
            if (EmptyUtil.isEmpty(entrys)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护变更信息。", "BillVersionBatchChangeValidator_0", "tmc-fcs-business", new Object[0]));
            }
        }
    }
}
