/*
 * Lists the outcomes of a duplicate check, each with a stored value and a localized display name.
 */
package kd.tmc.fcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 防重检查结果
 */
public enum RepeatCheckResultEnum {
    /**
     * 重复
     */
    REPEAT("repeat", "RepeatCheckResultEnum_0", "重复"),
    /**
     * 超额
     */
    EXCESS("excess", "RepeatCheckResultEnum_1", "超额"),
    /**
     * 业务校验
     */
    BIZCHECK("bizcheck", "RepeatCheckResultEnum_2", "业务校验");

    private final String value;
    private final String resId;
    private final String name;

    RepeatCheckResultEnum(String value, String resId, String name) {
        this.value = value;
        this.resId = resId;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The Chinese name is only the fallback text. ResManager looks up resId in the
        // tmc-fcs-common bundle on each call, so the name follows the current language.
        return ResManager.loadKDString(name, resId, "tmc-fcs-common");
    }
}
