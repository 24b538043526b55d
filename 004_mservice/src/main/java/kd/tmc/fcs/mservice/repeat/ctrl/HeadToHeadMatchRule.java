/*
 * Decides whether each source bill's amount covers the amounts of the target bills linked to it.
 * isMatch filters the records and loads source and target amounts through the inherited helpers.
 * It then groups each source's records by destination entity and distinct target id, sums each
 * group and may take absolute values. It fails on the first source whose amount is below its
 * total. Subclasses change only how target amounts are loaded and which record field keys them.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 源单表头金额与目标单表头金额匹配：按源单分组，源单表头金额需不小于其关联的全部目标单表头金额之和
 */
public class HeadToHeadMatchRule extends AbstractMatchRule {
	
	private static final Log logger = LogFactory.getLog(HeadToHeadMatchRule.class);

	@Override
	public Boolean isMatch(DynamicObject[] allRecords) { 
		// 根据规则，去掉不满足的记录
		boolean checkRecord = filterRecord(allRecords);	
		
		// When filterRecord returns false, the rule passes without comparing any amounts.
		if(!checkRecord) return Boolean.TRUE;
		
		// 规则处理金额
		dealSrcBillEntityWithHead();
		dealTargetBillEntity();

		// 获取目标单据要匹配的数据
		checkBotpMatchRule();

		boolean isSrcAbs = rule.getBoolean("issrcabs");

		Map<String, List<DynamicObject>> mapSrcRecords = realDealRecords.stream().collect(Collectors.groupingBy(s -> s.getString("srcbillpkid")));
		for (Map.Entry<String, List<DynamicObject>> entry : mapSrcRecords.entrySet()) {
			String sid = entry.getKey();
			BigDecimal srcAmt = srcResult.get(sid);
			// 源单金额缺失时跳过该源单
			if(srcAmt == null) {
				logger.info("超额控制中采集【源单】金额异常的srcbillpkid："+sid);
				continue;
			}
			srcAmt = isSrcAbs? srcAmt.abs():srcAmt;
			
			// 同一目标单（分录）的多条链路只取一次金额，按目标单实体小计后再取绝对值
			Map<String, Set<String>> targetEntity_Ids = entry.getValue().stream().collect(Collectors.groupingBy(s -> s.getString("destentity"),
					Collectors.mapping(s -> s.getString(targetIdField()), Collectors.toSet())));
			BigDecimal sum = BigDecimal.ZERO;
			for(Map.Entry<String, Set<String>> oneEntity : targetEntity_Ids.entrySet()) {
				BigDecimal targetSum = BigDecimal.ZERO;
				for(String tid : oneEntity.getValue()) {
					BigDecimal targetAmt = targetResult.get(tid);
					if(targetAmt == null) {
						logger.info("超额控制中采集【目标单】金额异常的" + targetIdField() + "："+tid);
						continue;
					}
					targetSum = targetSum.add(targetAmt);
				}
				// The absolute value is taken of each entity's subtotal, not of each amount. For
				// example, amounts 50 and -20 of one entity give 30, not 70.
				boolean isTargetAbs = entity_targetRuleInfo.get(oneEntity.getKey()).getAbs();
				sum = sum.add(isTargetAbs? targetSum.abs():targetSum);
			}
			
			logger.info("srcAmt:"+srcAmt+";targetAmt:"+sum);
			
			// 源单表头金额小于目标单金额之和即超额，金额相等时通过
			if(srcAmt.compareTo(sum)<0) {
				logger.info("超额对应的规则："+rule.getString("id"));
				return Boolean.FALSE;
			}
		}
		
		return Boolean.TRUE;
	}

	/**
	 * 目标单金额处理方式：表头
	 */
	protected void dealTargetBillEntity() {
		dealTargetBillEntityWithHead();
	}

	/**
	 * 目标单金额的键字段：目标单主键
	 */
	protected String targetIdField() {
		return "destbillpkid";
	}
}
