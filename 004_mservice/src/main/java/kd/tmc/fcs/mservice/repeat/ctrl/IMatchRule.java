package kd.tmc.fcs.mservice.repeat.ctrl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 防重复（超额）规则匹配接口
 */
public interface IMatchRule {

    /**
     * 初始化匹配规则
     *
     * @param targetBill 当前目标单
     * @param config     防重复控制配置
     * @param rule       防重复控制配置中的一条规则
     */
    void init(DynamicObject targetBill, DynamicObject config, DynamicObject rule);

    /**
     * 校验支付链路是否满足规则
     *
     * @param allRecords 通过支付链路关联到的支付记录
     * @return 源单金额足够（未超额）则为true
     */
    Boolean isMatch(DynamicObject[] allRecords);
}
