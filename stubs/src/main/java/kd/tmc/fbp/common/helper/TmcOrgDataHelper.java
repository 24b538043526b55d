// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    /** The bank orgs a user may use on an entity: the stand-in keeps no permissions, so every enabled org. */
    public static kd.bos.orm.query.QFilter getAuthorizedBankOrgFilter(long userId, String appId, String entity,
            String permItem) {
        return new kd.bos.orm.query.QFilter("enable", "=", "1");
    }

    /** The root org of the org view: the stand-in keeps one tree for every view, rooted at the org with the lowest id. */
    public static Long getOrgRootId(long viewType) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id", null, "id", 1);
        return orgs.isEmpty() ? null : orgs.get(0).getLong("id");
    }
}
