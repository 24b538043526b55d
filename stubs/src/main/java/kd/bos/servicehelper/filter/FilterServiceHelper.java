// Stand-in for the platform, written from this project's calls.
package kd.bos.servicehelper.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The saved query schemes (bos_filterscheme) of the forms. */
public class FilterServiceHelper {

    /** The query schemes of a form, in the order they were saved. */
    public static List<FilterScheme> getSchemeList(String formId) {
        List<FilterScheme> schemes = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load("bos_filterscheme", "name,formid,filterscheme",
                new QFilter("formid", "=", formId).toArray())) {
            FilterScheme scheme = new FilterScheme();
            scheme.setId((String) obj.getPkValue());
            scheme.setSchemeName(obj.getString("name"));
            scheme.setFilterScheme(obj.getString("filterscheme"));
            schemes.add(scheme);
        }
        return schemes;
    }
}
