// Stand-in for the platform, written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationRunner;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] data,
            OperateOption option) {
        return OperationRunner.run(operationKey, entityNumber, data, option);
    }
}
