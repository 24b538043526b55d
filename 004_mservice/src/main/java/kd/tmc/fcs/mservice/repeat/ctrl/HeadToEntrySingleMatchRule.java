/*
 * Compares a source bill's head amount, looked up by srcbillpkid, with each linked target entry
 * amount, looked up by destbillid. With no records after filtering it returns true; otherwise the
 * first target entry larger than its source head, after the optional absolute values, returns
 * false.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HeadToEntrySingleMatchRule extends AbstractMatchRule {
	private static Log logger = LogFactory.getLog(HeadToEntrySingleMatchRule.class);
	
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

		for (DynamicObject record : realDealRecords) {
			// Each target entry is compared alone with the whole head amount, so a head of 100
			// with entries of 60 and 60 passes.
			BigDecimal srcAmt = srcResult.get(record.getString("srcbillpkid"));
			BigDecimal targetAmt = targetResult.get(record.getString("destbillid"));
			
			if(srcAmt == null || targetAmt == null) {
				logger.info("超额控制中采集金额异常的记录："+record);
				continue;
			}
			
			String targetEntity = record.getString("destentity");
			boolean isTargetAbs = entity_targetRuleInfo.get(targetEntity).getAbs();
			srcAmt = isSrcAbs?srcAmt.abs():srcAmt;
			targetAmt = isTargetAbs?targetAmt.abs():targetAmt;
			
			logger.info("srcAmt:"+srcAmt+";targetAmt:"+targetAmt);

			if(srcAmt.compareTo(targetAmt)<0) {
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
