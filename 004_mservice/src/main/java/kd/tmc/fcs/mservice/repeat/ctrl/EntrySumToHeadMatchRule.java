/*
 * Compares, for each target bill, the total of its linked source entry amounts with the target's
 * head amount. Records are grouped by destbillpkid, and the source amounts looked up by srcbillid
 * are summed; the absolute flag applies to the total, not to each entry. No records returns true,
 * and the first target whose source total is below its head amount returns false.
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

public class EntrySumToHeadMatchRule extends AbstractMatchRule {
	
	private static final Log logger = LogFactory.getLog(EntrySumToHeadMatchRule.class);

	@Override
	public Boolean isMatch(DynamicObject[] allRecords) { 
		// 根据规则，去掉不满足的记录
		boolean checkRecord = filterRecord(allRecords);	
		
		if(!checkRecord) return Boolean.TRUE;
		
		// 规则处理金额
		dealSrcBillEntityWithEntry();
		dealTargetBillEntityWithHead();

		// 获取目标单据要匹配的数据
		checkBotpMatchRule();

		Boolean isMatch = Boolean.TRUE;

		Map<String, List<DynamicObject>> mapTidRecords = realDealRecords.stream().collect(Collectors.groupingBy(s -> s.getString("destbillpkid")));
		boolean isSrcAbs = rule.getBoolean("issrcabs");
		
		for (Map.Entry<String, List<DynamicObject>> entry : mapTidRecords.entrySet()) {
			String tid = entry.getKey();
			
			BigDecimal sum = BigDecimal.ZERO;
			for (DynamicObject record : entry.getValue()) {
				BigDecimal srcAmt = srcResult.get(record.getString("srcbillid"));
				if(EmptyUtil.isNoEmpty(srcAmt)) {
					sum = sum.add(srcAmt);
				}else {
					logger.info("超额控制中采集【源单】金额异常的srcbillid："+record.getString("srcbillid"));
				}
			}
			
			sum = isSrcAbs? sum.abs():sum;
			
			BigDecimal targetAmt = targetResult.get(tid);
			// A target bill without a head amount is logged and skipped, whatever its sources add
			// up to.
			if(targetAmt == null) {
				logger.info("超额控制中采集【目标单】金额异常的destbillid："+tid);
				continue;
			}
			
			if(entry.getValue().size()>0) {
				// All records in a group share one target bill, so the first record's destentity
				// picks the absolute flag.
				String targetEntity = entry.getValue().get(0).getString("destentity");
				boolean isTargetAbs = entity_targetRuleInfo.get(targetEntity).getAbs();
				targetAmt = isTargetAbs?targetAmt.abs():targetAmt;
			}
			
			logger.info("srcAmt:"+sum+";targetAmt:"+targetAmt);
			
			if(sum.compareTo(targetAmt)<0) {
				logger.info("超额对应的规则："+rule.getString("id"));
				isMatch =  Boolean.FALSE;
				break;
			}else {
				isMatch =  Boolean.TRUE;
			}
		}
		
		return isMatch;
	}

}
