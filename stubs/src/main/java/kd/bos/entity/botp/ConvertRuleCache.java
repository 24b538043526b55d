// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.MetadataLoader;

/**
 * Push rules from the target entity's metadata:
 * "convertRules": [{"source": src, "sourceEntryKey": ..., "targetEntryKey": ...}].
 */
public class ConvertRuleCache {
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        JSONObject meta = MetadataLoader.getMeta(targetEntityNumber);
        JSONArray arr = meta == null ? null : meta.getJSONArray("convertRules");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject r = arr.getJSONObject(i);
            if (sourceEntityNumber.equals(r.getString("source"))) {
                ConvertRuleElement rule = new ConvertRuleElement();
                rule.getLinkEntityPolicy().setSourceEntryKey(r.getString("sourceEntryKey"));
                rule.getLinkEntityPolicy().setTargetEntryKey(r.getString("targetEntryKey"));
                rules.add(rule);
            }
        }
        return rules;
    }
}
