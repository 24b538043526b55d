// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefIdProp;

public class ExpressionFromHelper {
    /**
     * The entity's fields by key with their captions: the head's, then (with includeEntry) each entry's
     * keyed "entry.field"; base data fields only with includeBaseData.
     */
    public static Map<String, LocaleString> getFieldColumn(String entityNumber, boolean includeEntry,
            boolean includeBaseData) {
        Map<String, LocaleString> columns = new LinkedHashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        add(columns, type, "", includeBaseData);
        for (IDataEntityProperty p : type.getProperties()) {
            if (includeEntry && p instanceof EntryProp) {
                add(columns, ((EntryProp) p).getItemType(), p.getName() + ".", includeBaseData);
            }
        }
        return columns;
    }

    private static void add(Map<String, LocaleString> columns, DynamicObjectType type, String prefix,
            boolean includeBaseData) {
        for (IDataEntityProperty p : type.getProperties()) {
            boolean baseData = p instanceof BasedataProp || p instanceof MulBasedataProp;
            if ((p instanceof FieldProp || p instanceof MulBasedataProp) && !(p instanceof RefIdProp)
                    && (includeBaseData || !baseData)) {
                columns.put(prefix + p.getName(), p.getDisplayName());
            }
        }
    }
}
