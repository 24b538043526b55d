// Stand-in for the platform, written from this project's calls.
package kd.bos.bec.service.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The micro-service settings form: on "ok" it returns the service it names (cloud, appid, servicename,
 * methodname, params) as a JSONObject to the opener, and closes.
 */
public class MicroServicePlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult result = args.getOperationResult();
        if (!"ok".equals(args.getOperateKey()) || result == null || !result.isSuccess()) {
            return;
        }
        JSONObject config = new JSONObject();
        config.put("cloud", number("cloud", "cloudnumber"));
        config.put("appid", number("appid", "appnumber"));
        config.put("servicename", getModel().getValue("servicename"));
        config.put("methodname", getModel().getValue("methodname"));
        JSONArray params = new JSONArray();
        for (DynamicObject row : getModel().getEntryEntity("params")) {
            JSONObject param = new JSONObject();
            for (String key : new String[] {"name", "type", "must", "val", "entity"}) {
                param.put(key, row.get(key));
            }
            params.add(param);
        }
        config.put("params", params);
        getView().returnDataToParent(config);
        getView().close();
    }

    /** The number of the picked base data, else the number field. */
    private Object number(String baseData, String numberField) {
        DynamicObject picked = (DynamicObject) getModel().getValue(baseData);
        return picked != null ? picked.getString("number") : getModel().getValue(numberField);
    }
}
