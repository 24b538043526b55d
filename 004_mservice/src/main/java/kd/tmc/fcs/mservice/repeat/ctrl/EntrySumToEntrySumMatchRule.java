/*
 * Compares summed source entries with summed target entries over each linked group of records. Two
 * maps index the links both ways: source id to target ids, and target id to source ids. For each
 * target entry, its source entries are summed, and all target entries linked to any of those
 * sources are summed per entity with that entity's absolute flag. The first target whose source
 * total is lower returns false.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EntrySumToEntrySumMatchRule extends AbstractMatchRule {
	
	private static final Log logger = LogFactory.getLog(EntrySumToEntrySumMatchRule.class);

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
		
		boolean isSrcAbs = rule.getBoolean("issrcabs");
		
		int size = realDealRecords.size();
		Map<String, Set<String>> relationFromSrc = new HashMap<>(size);
		Map<String, Set<String>> relationFromDest = new HashMap<>(size);
		// Keeps each target id's entity so that the grouped target ids can find their absolute
		// flag.
		Map<String, String> targetId_entity = new HashMap<>(size);
		
		for(DynamicObject oneRecord : realDealRecords) {
			String srcId = oneRecord.getString("srcbillid");
			String destId = oneRecord.getString("destbillid");
			targetId_entity.put(destId, oneRecord.getString("destentity"));
			
			Set<String> destIdsOfSrc= relationFromSrc.get(srcId);
			if(EmptyUtil.isEmpty(destIdsOfSrc)) {
				destIdsOfSrc = new HashSet<>();
				relationFromSrc.put(srcId, destIdsOfSrc);
			}
			destIdsOfSrc.add(destId);
			
			Set<String> srcIdsOfDest= relationFromDest.get(destId);
			if(EmptyUtil.isEmpty(srcIdsOfDest)) {
				srcIdsOfDest = new HashSet<>();
				relationFromDest.put(destId, srcIdsOfDest);
			}
			srcIdsOfDest.add(srcId);
		}
		
		// Example: S1 links T1 and T2, and S2 links T2. For T2, the sources S1+S2 are summed
		// against targets T1+T2; the group reached from T1 holds only S1 but still counts T1 and
		// T2.
		for(Map.Entry<String, Set<String>> one : relationFromDest.entrySet()) {
			//获取每个目标单要对应的源单数据
			Set<String> srcIdSet = one.getValue();
			
			// 源单关联的目标单集合
			Set<String> destIdSet = new HashSet<>();
			
			BigDecimal sumSrc = BigDecimal.ZERO;
			for(String srcId : srcIdSet) {
				if(EmptyUtil.isNoEmpty(srcResult.get(srcId))) {
					sumSrc = sumSrc.add(srcResult.get(srcId));
				}else {
					logger.info("超额控制中采集【源单】金额异常的srcbillid："+srcId);
				}
				
				// 源单对应的目标单
				if(EmptyUtil.isNoEmpty(relationFromSrc.get(srcId))) {
					destIdSet.addAll(relationFromSrc.get(srcId));
				}
			}
			
			BigDecimal sumDest = BigDecimal.ZERO;
			
			Map<String, List<String>> targetEntity_Ids = new HashMap<>(size);
			for(String destId : destIdSet) {
				String targetEntity = targetId_entity.get(destId);
				List<String> ids = targetEntity_Ids.get(targetEntity);
				
				if(EmptyUtil.isEmpty(ids)) {
					ids = new ArrayList<>();
					ids.add(destId);
					targetEntity_Ids.put(targetEntity, ids);
				}else {
					ids.add(destId);
				}
			}
			
			for(Map.Entry<String, List<String>> entityIds : targetEntity_Ids.entrySet()) {
				boolean isTargetAbs = entity_targetRuleInfo.get(entityIds.getKey()).getAbs();
				BigDecimal entitySum = BigDecimal.ZERO;
				
				for(String targetId : entityIds.getValue()) {
					BigDecimal destAmt = targetResult.get(targetId);
					// A missing target amount is logged and skipped.
					if(null == destAmt) {
						logger.info("超额控制中采集【目标单】金额异常的destbillid："+targetId);
						continue;
					}
					
					entitySum = entitySum.add(destAmt);
				}
				
				entitySum = isTargetAbs?entitySum.abs():entitySum;
				sumDest = sumDest.add(entitySum);
			}
			
			// The absolute value is taken on the source total, after the signed entry amounts are
			// summed.
			sumSrc = isSrcAbs? sumSrc.abs():sumSrc;
			logger.info("srcAmt:"+sumSrc+";targetAmt:"+sumDest);
			
			if(sumSrc.compareTo(sumDest)<0) {
				logger.info("超额对应的规则："+rule.getString("id"));
				return Boolean.FALSE;
			}
		}
		
		return Boolean.TRUE;
	}

}
