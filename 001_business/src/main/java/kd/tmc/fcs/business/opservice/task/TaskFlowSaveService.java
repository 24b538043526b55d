/*
 * Marks, on save, which task rows in each flow switch to a different main entity from the row
 * before, storing the result in each row's isacrossbill flag. Rows are compared in order, and the
 * first row is compared against the flow's bizentity.
 */
package kd.tmc.fcs.business.opservice.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description 保存时标记主实体与上一任务不同的任务为跨单据任务
 */
public class TaskFlowSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            boolean isrevoperate = dataEntity.getBoolean("isrevoperate");
            DynamicObjectCollection tasks = dataEntity.getDynamicObjectCollection("taskentry");
            String lastEntity = dataEntity.getDynamicObject("bizentity").getString("id");
            for (int index = 0; index < tasks.size(); index++) {
                String thisEntity = tasks.get(index).getDynamicObject("mainentity").getString("id");
                // In a reverse operation the first row starts the chain. It is never cross-bill,
                // and its own entity becomes the reference, so rows B,B,C give false,false,true.
                if (isrevoperate && index == 0) {
                    lastEntity = thisEntity;
                    tasks.get(index).set("isacrossbill", false);
                } else {
                    // Example: bizentity A with rows A,B,B gives false,true,false, because only
                    // the second row changes entity.
                    tasks.get(index).set("isacrossbill", !lastEntity.equals(thisEntity));
                    lastEntity = thisEntity;
                }
            }
        }
    }
}
