/*
 * Reuses the head-to-head comparison but loads target amounts from entries, keyed by each record's
 * destbillid.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * 源单表头金额与目标单分录金额合计匹配：按源单分组，源单表头金额需不小于其关联的全部目标单分录金额之和
 */
public class HeadToEntrySumMatchRule extends HeadToHeadMatchRule {

	/**
	 * 目标单金额处理方式：分录
	 */
	@Override
	protected void dealTargetBillEntity() {
		dealTargetBillEntityWithEntry();
	}

	/**
	 * 目标单金额的键字段：目标单分录id
	 */
	@Override
	protected String targetIdField() {
		return "destbillid";
	}
}
