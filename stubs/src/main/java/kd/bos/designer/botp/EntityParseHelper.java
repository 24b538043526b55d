// Stand-in for the platform, written from this project's calls.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityParseHelper {
    /** The captions along a property path, joined by "." ("entry.amount" gives "分录.金额"). */
    public static String buildPropFullCaption(MainEntityType type, String propPath) {
        List<String> captions = new ArrayList<>();
        DynamicObjectType current = type;
        for (String part : propPath.split("\\.")) {
            IDataEntityProperty p = current == null ? null : current.getProperties().get(part);
            if (p == null && current == type) {
                p = type.findProperty(part);
            }
            captions.add(p == null ? part : p.getDisplayName().getLocaleValue());
            current = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof BasedataProp
                            ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()) : null;
        }
        return String.join(".", captions);
    }
}
