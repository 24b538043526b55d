/*
 * Supplies the localized name of the voucher-generation operation for schedule proposals.
 * ResManager loads it by key from the tmc-fcs-common bundle, with the Chinese text as the default.
 */
package kd.tmc.fcs.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调度方案常量
 */
public class ScheduleProposalConstant {

    private ScheduleProposalConstant() {
    }

    /**
     * 生成凭证操作的名称
     */
    public static String getGENVOUCHER() {
        return ResManager.loadKDString("生成凭证", "ScheduleProposalConstant_0", "tmc-fcs-common");
    }
}
