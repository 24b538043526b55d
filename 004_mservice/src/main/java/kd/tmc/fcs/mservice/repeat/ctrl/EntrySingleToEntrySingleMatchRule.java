/*
 * Compares, record by record, a source entry amount with the linked target entry amount, both
 * keyed by the entry ids on the record. A false filterRecord returns true with nothing checked.
 * The source side may be made absolute by the rule flag and the target side by its entity's
 * setting; the first source amount below its target amount gives false.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntrySingleToEntrySingleMatchRule extends AbstractMatchRule {
		 
	private static final Log logger = LogFactory.getLog(EntrySingleToEntrySingleMatchRule.class);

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

		for (DynamicObject record : realDealRecords) {
			BigDecimal srcAmt = srcResult.get(record.getString("srcbillid"));
			BigDecimal targetAmt = targetResult.get(record.getString("destbillid"));
			
			// A record missing either amount is logged and skipped, not failed.
			if(srcAmt == null || targetAmt == null) {
				logger.info("超额控制中采集金额异常的记录："+record);
				continue;
			}
			
			String targetEntity = record.getString("destentity");
			boolean isTargetAbs = entity_targetRuleInfo.get(targetEntity).getAbs();
			
			srcAmt = isSrcAbs? srcAmt.abs():srcAmt;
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
