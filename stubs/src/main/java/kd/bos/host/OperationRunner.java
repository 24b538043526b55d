// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Runs an entity's operation from its metadata: the operation's built-in action on the data. */
public final class OperationRunner {
    private OperationRunner() {
    }

    public static OperationResult run(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject meta = MetadataLoader.getMeta(entity);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
        String type = op == null ? opKey : op.getString("type");
        for (DynamicObject obj : data) {
            if ("save".equals(type) || "submit".equals(type) || "audit".equals(type)) {
                DataStore.save(obj);
            } else if ("delete".equals(type)) {
                DataStore.delete(entity, obj.getPkValue());
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return result;
    }
}
