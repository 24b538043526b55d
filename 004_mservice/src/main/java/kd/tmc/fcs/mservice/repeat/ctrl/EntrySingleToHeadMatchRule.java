/*
 * Compares each source entry amount with the head amount of its target bill: source amounts are
 * looked up by srcbillid and target amounts by destbillpkid. No records after filtering returns
 * true; otherwise the first source amount lower than its target, after the optional absolute
 * values, returns false.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntrySingleToHeadMatchRule extends AbstractMatchRule {

	private static final Log logger = LogFactory.getLog(EntrySingleToHeadMatchRule.class);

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
		
		boolean isSrcAbs = rule.getBoolean("issrcabs");
		
		for (DynamicObject record : realDealRecords) {
			BigDecimal srcAmt = srcResult.get(record.getString("srcbillid"));
			// The key is the bill pk, so several records of one target bill all compare against
			// the same head amount.
			BigDecimal targetAmt = targetResult.get(record.getString("destbillpkid"));
			
			if(srcAmt == null || targetAmt == null) {
				logger.info("超额控制中采集金额异常的记录："+record);
				continue;
			}
			
			srcAmt = isSrcAbs? srcAmt.abs():srcAmt;
			
			String targetEntity = record.getString("destentity");
			boolean isTargetAbs = entity_targetRuleInfo.get(targetEntity).getAbs();
			targetAmt = isTargetAbs?targetAmt.abs():targetAmt;
			
			logger.info("srcAmt:"+srcAmt+";targetAmt:"+targetAmt);
			
			if(srcAmt.compareTo(targetAmt)<0) {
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
