// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;

/** Query schemes (bos_filterscheme): by id, and those a user may pick. */
public class FilterSchemeHelper {

    /** The query scheme of the id, or null. */
    public static FilterScheme getSchemeById(String schemeId) {
        DynamicObject obj = QueryServiceHelper.queryOne("bos_filterscheme", "formid", new QFilter("id", "=", schemeId).toArray());
        return obj == null ? null : FilterServiceHelper.getSchemeList(obj.getString("formid")).stream()
                .filter(s -> schemeId.equals(s.getId())).findFirst().orElse(null);
    }

    /** The form's query schemes that the user created or that are shared. */
    public static List<FilterScheme> getUsersCreateAndSharedSchemes(String formId, String userId) {
        QFilter mine = new QFilter("creator.id", "=", Long.valueOf(userId)).or("shared", "=", true);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_filterscheme",
                new QFilter("formid", "=", formId).and(mine).toArray(), null, -1);
        return FilterServiceHelper.getSchemeList(formId).stream().filter(s -> ids.contains(s.getId()))
                .collect(Collectors.toList());
    }
}
