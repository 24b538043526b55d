/*
 * Checks each source entry against the total of all target entries linked to it. Records are
 * grouped by srcbillid and then by destentity, so each target entity's absolute flag applies to
 * that entity's subtotal rather than to each amount. The source amount, made absolute if the rule
 * says so, must be at least the summed targets, or the method returns false at once.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EntrySingleToEntrySumMatchRule extends AbstractMatchRule {
	
	private static final Log logger = LogFactory.getLog(EntrySingleToEntrySumMatchRule.class);

	@Override
	public Boolean isMatch(DynamicObject[] allRecords) { 
		// 根据规则，去掉不满足的记录
		boolean checkRecord = filterRecord(allRecords);	
		
		if(!checkRecord) return Boolean.TRUE;
		
		// 规则处理金额
		dealSrcBillEntityWithEntry();
		dealTargetBillEntityWithEntry();

		// 获取目标单据要匹配的数据
		checkBotpMatchRule();

		Boolean isMatch = Boolean.TRUE;
		
		boolean isSrcAbs = rule.getBoolean("issrcabs");

		Map<String, List<DynamicObject>> mapSidRecords = realDealRecords.stream().collect(Collectors.groupingBy(s -> s.getString("srcbillid")));
		for (Map.Entry<String, List<DynamicObject>> entry : mapSidRecords.entrySet()) {
			BigDecimal sum = BigDecimal.ZERO;
			
			// Example: targets -30 and 10 in one entity with the absolute flag set give |-20| =
			// 20, not 40.
			Map<String, List<DynamicObject>> targetRecords = entry.getValue().stream().collect(Collectors.groupingBy(s -> s.getString("destentity")));
			for(Map.Entry<String, List<DynamicObject>> targetRecord : targetRecords.entrySet()) {
				BigDecimal targetSum = BigDecimal.ZERO;
	
				String targetEntity = targetRecord.getKey();
				boolean isTargetAbs = entity_targetRuleInfo.get(targetEntity).getAbs();
				
				for (DynamicObject record : targetRecord.getValue()) {
					BigDecimal targetAmt = targetResult.get(record.getString("destbillid"));
					// A target amount that fails this check is logged and left out of the sum.
					if(EmptyUtil.isNoEmpty(targetAmt)) {
						targetSum = targetSum.add(targetAmt);
					}else {
						logger.info("超额控制中采集【目标单】金额异常的destbillid："+record.getString("destbillid"));
					}
				}
				
				targetSum = isTargetAbs?targetSum.abs():targetSum;
				sum = sum.add(targetSum);
			}
			
			String sid = entry.getKey();
			BigDecimal srcAmt = srcResult.get(sid);
			// A missing source amount skips the whole group, after its target sums are already
			// built.
			if(srcAmt == null) {
				logger.info("超额控制中采集【源单】金额异常的srcbillid："+sid);
				continue;
			}
			
			srcAmt = isSrcAbs? srcAmt.abs():srcAmt;
			
			logger.info("srcAmt:"+srcAmt+";targetAmt:"+sum);

			if(srcAmt.compareTo(sum)<0) {
				isMatch =  Boolean.FALSE;
				logger.info("超额对应的规则："+rule.getString("id"));
				break;
			}else {
				isMatch =  Boolean.TRUE;
			}
		}
		
		return isMatch;
	}
	 

}
