// Stand-in for the platform, written from this project's calls.
package kd.bos.servicehelper.devportal;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The business apps (bos_devportal_bizapp) and their clouds. */
public class BizAppServiceHelp {

    /** A root whose children are the clouds of the given apps, each with its apps as children. */
    public static Object getRuntimeSubsysTree(String cloudId, String[] appIds, String userId, String level) {
        TreeNode root = new TreeNode(null, "root", "root");
        Map<Object, TreeNode> clouds = new LinkedHashMap<>();
        QFilter filter = new QFilter("id", "in", java.util.Arrays.asList(appIds));
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,name,bizcloud",
                filter.toArray())) {
            DynamicObject cloud = app.getDynamicObject("bizcloud");
            if (cloud == null) {
                continue;
            }
            TreeNode cloudNode = clouds.computeIfAbsent(cloud.getPkValue(), k -> {
                TreeNode node = new TreeNode(root.getId(), String.valueOf(k), cloud.getString("name"));
                root.addChild(node);
                return node;
            });
            cloudNode.addChild(new TreeNode(cloudNode.getId(), String.valueOf(app.getPkValue()), app.getString("name")));
        }
        return root;
    }

    /** Every app: id, number, type ("0" an original app) and masterid (an extension's original). */
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,type,masterid", new QFilter[0]);
    }
}
