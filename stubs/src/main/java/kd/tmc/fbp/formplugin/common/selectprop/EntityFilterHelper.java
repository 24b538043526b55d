// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.formplugin.common.selectprop;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EntityFilterHelper {
    /** The QFilter of a filter grid's condition (FilterCondition JSON) on the entity, or null when empty. */
    public static QFilter getFilterGridFilter(String filterConditionJson, String entityNumber) {
        if (EmptyUtil.isEmpty(filterConditionJson)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition, true);
        builder.buildFilter(true);
        return builder.getQFilter();
    }
}
