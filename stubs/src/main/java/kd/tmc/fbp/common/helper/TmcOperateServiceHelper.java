// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationRunner;

public class TmcOperateServiceHelper {
    /** Runs the entity's operation on the objects of these pks; a failed operation throws with its messages. */
    public static OperationResult execOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = OperationRunner.runOnPks(operateKey, entity, pks, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}
