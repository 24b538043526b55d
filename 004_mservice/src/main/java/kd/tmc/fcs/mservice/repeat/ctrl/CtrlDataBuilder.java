/*
 * Decides whether a target bill passes the configured amount-control rules. It reads the record
 * rows whose destbillpkid is the target bill, collects their source bill ids, and then loads every
 * record that shares those sources, so other target bills of the same sources are weighed too.
 * Each config entry row is checked against the target bill's condition, turned into a rule object
 * by its source and target granularity, and asked to judge the loaded records. The first false
 * result stops the loop.
 */
package kd.tmc.fcs.mservice.repeat.ctrl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fcs.common.helper.ConditionFactory;

public class CtrlDataBuilder {
	
	/**
	 * Holds the ctrlentity and the entryentity rule rows, and is passed on to each rule's init.
	 */
	DynamicObject config;
	DynamicObject targetBill;
	
	public CtrlDataBuilder(DynamicObject targetBill,DynamicObject config) {
		this.targetBill = targetBill;
		this.config = config;
	}
	
	public Boolean isMatchCtrlRule() {
		String selectProps = "id,srcentity,srcentryprop,srcbillpkid,srcbillid,srcidprop,destentity,destentryprop,destbillpkid,destbillid,destidprop,isrepeatresult,isexcessresult";
		
		DynamicObjectCollection targetRecords = QueryServiceHelper.query("fcs_payaccess_record", selectProps, new QFilter[] {new QFilter("destbillpkid", "=", targetBill.getPkValue())});
		// Only the source ids are taken from this first query; if no record points at the target
		// bill, ids is empty.
		List<Long> ids = targetRecords.stream().map(s -> s.getLong("srcbillpkid")).collect(Collectors.toList());
		
		QFilter srcBillFilter = new QFilter("srcbillpkid", "in", ids);
		
		DynamicObject[] allRecords = BusinessDataServiceHelper.load("fcs_payaccess_record", selectProps, new QFilter[] {srcBillFilter});
		
		DynamicObject entity = config.getDynamicObject("ctrlentity");
		String entityNumber = entity.getString("number");

		DynamicObjectCollection configRules = config.getDynamicObjectCollection("entryentity");
		// Starts true, so an empty rule list, or a list whose conditions never match the bill,
		// yields true.
		Boolean isMatch = Boolean.TRUE;
		for (DynamicObject oneRule : configRules) {
			String conditionJson = oneRule.getString("targetcondition_tag");
			// A blank condition applies the rule to every target bill; otherwise a bill that fails
			// the condition skips the rule.
			if(StringUtils.isNotBlank(conditionJson)) {
				CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
				ConditionFactory factory = new ConditionFactory();
				factory.init(conditionObj, entityNumber);
				
				if(!factory.isMatchCondition(targetBill)) {
					continue;
				}
			}
			
			String srcMatchRule = oneRule.getString("srcrule");
			String targetMatchRule = oneRule.getString("targetrule");
			// The key joins the two granularities; for example, srcrule Head and targetrule
			// EntrySum give Head-EntrySum.
			String matchRule = srcMatchRule+"-"+targetMatchRule;
			
			IMatchRule iMatchRule = getMatchRuleFactory(matchRule, oneRule);
			
			if(iMatchRule != null) {
				isMatch = iMatchRule.isMatch(allRecords);
			}
			
			if(!isMatch) {
				break;
			}
		}
		
		return isMatch;
	}
	
	/**
	 * Only the listed combinations give a rule. Any other key returns null without init.
	 */
	public IMatchRule getMatchRuleFactory(String matchRule, DynamicObject oneRule) {
		IMatchRule iMatchRule = null;
		switch(matchRule) {
			case "Head-Head":
				iMatchRule = new HeadToHeadMatchRule();
				break;
			case "Head-EntrySingle":
				iMatchRule = new HeadToEntrySingleMatchRule();
				break;
			case "Head-EntrySum":
				iMatchRule = new HeadToEntrySumMatchRule();
				break;
			case "EntrySingle-EntrySingle":
				iMatchRule = new EntrySingleToEntrySingleMatchRule();
				break;
			case "EntrySingle-EntrySum":
				iMatchRule = new EntrySingleToEntrySumMatchRule();
				break;
			case "EntrySingle-Head":
				iMatchRule = new EntrySingleToHeadMatchRule();
				break;
			case "EntrySum-Head":
				iMatchRule = new EntrySumToHeadMatchRule();
				break;
			case "EntrySum-EntrySum":
				iMatchRule = new EntrySumToEntrySumMatchRule();
				break;
		}
		
		if(iMatchRule != null) {
			iMatchRule.init(targetBill, config, oneRule);
		}

		return iMatchRule;
	} 
}
