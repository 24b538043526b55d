/*
 * Holds constants only; the private constructor blocks instances and BLACK_LIST rejects changes at
 * run time.
 */
package kd.tmc.fcs.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 支付准入属性常量
 */
public class PayAccesslProp {
    /**
     * 支付黑名单单据：巡检与首页卡片统计的付款类单据实体标识
     */
    public static final List<String> BLACK_LIST = Collections.unmodifiableList(Arrays.asList("cas_paybill", "cas_agentpaybill"));

    private PayAccesslProp() {
    }
}
