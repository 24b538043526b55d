package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 源单表头金额与目标单分录金额合计匹配：按源单分组，源单表头金额需不小于其关联的全部目标单分录金额之和
 */
public class HeadToEntrySumMatchRule extends AbstractMatchRule {
	
	private static final Log logger = LogFactory.getLog(HeadToEntrySumMatchRule.class);

	@Override
	public Boolean isMatch(DynamicObject[] allRecords) { 
		// 根据规则，去掉不满足的记录
		boolean checkRecord = filterRecord(allRecords);	
		
		if(!checkRecord) return Boolean.TRUE;
		
		// 规则处理金额
		dealSrcBillEntityWithHead();
		dealTargetBillEntityWithEntry();

		// 获取目标单据要匹配的数据
		checkBotpMatchRule();

		Boolean isMatch = Boolean.TRUE;
		
		boolean isSrcAbs = rule.getBoolean("issrcabs");

		// 目标单分录金额按 源单->目标单实体->目标单分录 汇总，同一目标分录只计一次
		Map<String, Map<String, Set<String>>> srcTargetRows = realDealRecords.stream().collect(Collectors.groupingBy(s -> s.getString("srcbillpkid"),
				Collectors.groupingBy(s -> s.getString("destentity"), Collectors.mapping(s -> s.getString("destbillid"), Collectors.toSet()))));
		for (Map.Entry<String, Map<String, Set<String>>> entry : srcTargetRows.entrySet()) {
			BigDecimal sum = BigDecimal.ZERO;
			for (Map.Entry<String, Set<String>> targetRows : entry.getValue().entrySet()) {
				boolean isTargetAbs = entity_targetRuleInfo.get(targetRows.getKey()).getAbs();
				BigDecimal targetSum = targetRows.getValue().stream().map(id -> {
					BigDecimal targetAmt = targetResult.get(id);
					if (targetAmt == null) {
						logger.info("超额控制中采集【目标单】金额异常的destbillid："+id);
					}
					return targetAmt;
				}).filter(amt -> amt != null).reduce(BigDecimal.ZERO, BigDecimal::add);
				// 绝对值按目标单实体小计处理
				sum = sum.add(isTargetAbs?targetSum.abs():targetSum);
			}
			
			String sid = entry.getKey();
			BigDecimal srcAmt = srcResult.get(sid);
			// 源单金额缺失时跳过，其目标单不校验
			if(srcAmt == null) {
				logger.info("超额控制中采集【源单】金额异常的srcbillpkid："+sid);
				continue;
			}
			srcAmt = isSrcAbs? srcAmt.abs():srcAmt;
			
			logger.info("srcAmt:"+srcAmt+";targetAmt:"+sum);

			// 源单表头金额小于目标单分录金额之和即超额，金额相等时通过
			if(srcAmt.compareTo(sum)<0) {
				isMatch =  Boolean.FALSE;
				logger.info("超额对应的规则："+rule.getString("id"));
				break;
			}
		}
		
		return isMatch;
	}

}
