// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    /** The root org of the org view: the stand-in keeps one tree for every view, rooted at the org with the lowest id. */
    public static Long getOrgRootId(long viewType) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", null, "id", 1);
        return orgs.isEmpty() ? null : orgs.get(0).getLong("id");
    }
}
