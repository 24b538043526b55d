/*
 * Reads form and operation names from cached entity metadata. getDesignFormName resolves an
 * entity's display name. The String overload of getFormOperMap and getOperationName both go
 * through the list-based getFormOperMap, so every rule about operation names is kept there.
 */
package kd.tmc.fcs.common.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;

/**
 * 表单设计信息：表单名称与操作名称，取自实体元数据
 */
public class FormDesignDao {

    private FormDesignDao() {
    }

    /**
     * 获取表单的显示名称
     *
     * @param formNumber 表单（实体）标识
     * @return 显示名称，标识为空时返回空
     */
    public static String getDesignFormName(String formNumber) {
        if (StringUtils.isEmpty(formNumber)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formNumber);
        LocaleString name = entityType.getDisplayName();
        // A missing display name falls back to the entity key itself, so null comes back only for
        // an empty key.
        return name == null ? formNumber : name.getLocaleValue();
    }

    /**
     * 操作标识与操作名称的映射，未命名的操作不在其中
     *
     * @param ops 实体的操作（EntityMetadataCache.getDataEntityOperate）
     * @return Map<操作标识, 操作名称>，可修改
     */
    public static Map<String, String> getFormOperMap(List<Map<String, Object>> ops) {
        Map<String, String> operMap = new HashMap<>(ops.size());
        for (Map<String, Object> op : ops) {
            Object name = op.get("name");
            // Operations with a null name are skipped, so they are absent from the map rather than
            // mapped to null. A LocaleString resolves to the current locale; any other type uses
            // toString.
            if (name != null) {
                String opName = name instanceof LocaleString ? ((LocaleString) name).getLocaleValue() : name.toString();
                operMap.put((String) op.get("key"), opName);
            }
        }
        return operMap;
    }

    /**
     * 表单全部操作的标识与名称
     *
     * @param formId 表单（实体）标识
     * @return Map<操作标识, 操作名称>，可修改
     */
    public static Map<String, String> getFormOperMap(String formId) {
        return getFormOperMap(EntityMetadataCache.getDataEntityOperate(formId));
    }

    /**
     * 获取表单某个操作的名称
     *
     * @param formNumber 表单（实体）标识
     * @param operateKey 操作标识
     * @return 操作名称，没有时返回空
     */
    public static String getOperationName(String formNumber, String operateKey) {
        // The whole map is rebuilt on every call. Null comes back both for an unknown key and for
        // an operation that has no name.
        return getFormOperMap(formNumber).get(operateKey);
    }
}
