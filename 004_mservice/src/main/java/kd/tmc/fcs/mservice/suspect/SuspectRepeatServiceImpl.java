/*
 * Finds suspected duplicate bills and saves them as fcs_suspectbill records. suspectRepeatGen
 * loads the enabled suspect settings for the target entity and, for each match rule, narrows the
 * target bills. It then finds rows of the check entity whose paired field values equal the
 * target's, groups those rows into one record per target and description, and writes a sign and
 * message back onto the target bills. A single target is matched by building a query from its
 * values, while several targets are matched by joining two in-memory datasets. Before each setting
 * runs, its earlier records for the same bills are deleted, and confirmation is carried over from
 * linked source bills. updateSuspectRepeatInfo later changes the confirm state and repeats the
 * write-back.
 */
package kd.tmc.fcs.mservice.suspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.SuspectRepeatDetail;
import kd.tmc.fbp.common.log.bean.SuspectRepeatLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;
import kd.tmc.fcs.common.helper.ConditionFactory;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 疑似重复生成Service
 */
public class SuspectRepeatServiceImpl{

	private static final Log logger = LogFactory.getLog(SuspectRepeatServiceImpl.class);

	/**
	 * Entry point for one batch of target bills. A null operationKey applies every matching
	 * setting, and a non-empty checkEntityParam limits settings to that check entity. Records are
	 * collected across all settings and rules in suspectList and saved in one call after the loop.
	 * The per-setting logs are flushed in the finally block, so they are written even when the
	 * save throws.
	 */
	public void suspectRepeatGen(String targetEntity, List<Long> billIds, String operationKey, String checkEntityParam) {
		//创建日志
		List<SuspectRepeatLog> logList = new ArrayList<>(16);
		try{
			List<DynamicObject> suspectList =new ArrayList<>(16);
			//获取疑似重复设置
			QFilter qFilter = new QFilter("destentity.number", QCP.equals,targetEntity);//目标单据名称
			qFilter.and("enable",QCP.equals,BaseEnableEnum.ENABLE.getValue());
			if(EmptyUtil.isNoEmpty(checkEntityParam)){
				qFilter.and("checkentity.number",QCP.equals,checkEntityParam);//待防重单据
			}
			Map<Object, DynamicObject> suspectSets = TmcDataServiceHelper.loadFromCache("fcs_suspectset",
					"number,checkop,checksignfield,messagefield,failmessage,ctrltype,checkentity,matchentity,matchentity.matchrecord_tag,matchentity.destfilterrecord_tag,matchentity.checkfilterrecord_tag",
					qFilter.toArray());
			if(!suspectSets.isEmpty()){
				SuspectRepeatLog log = null;
				try {
					// Computed once for the whole batch: the target ids that must start as
					// confirmed because a linked source bill was already confirmed.
					Set<Long> recordInfoIds = getRecordInfo(billIds);
					for (DynamicObject suspectSet : suspectSets.values()) {
						//获取疑似重复和设置
						Set<String> checkOP = Arrays.stream(
								suspectSet.getString("checkop").replaceFirst(",", "")
										.split(",")).collect(Collectors.toSet());
						if(operationKey !=null && !checkOP.contains(operationKey)){
							//不符合条件直接跳过本次循环
							continue;
						}
						// A new log is made for each setting that passes the operation check, so
						// each setting's details and cost time stay separate.
						log = createRepeatLog(suspectSet);
						//先删除前置数据
						deleteSupectData(billIds,suspectSet.getPkValue());
						long time=System.nanoTime();
						logger.info("疑似防重设置："+suspectSet.getString("number"));
						DynamicObject checkEntity = suspectSet.getDynamicObject("checkentity");
						String checkEntityNumber = checkEntity.getString("number");
						DynamicObjectCollection matchLists = suspectSet.getDynamicObjectCollection("matchentity");
						for (DynamicObject matchRule : matchLists) {
							// 处理匹配规则
							dealOneMatchRule(suspectSet,targetEntity, checkEntityNumber, matchRule, billIds, recordInfoIds, log, suspectList);
						}
						//计算耗时
						setSuspectRepeatLogCostTime(log,time);
						logList.add(log);
					}
				} catch (Exception e) {
					// Any failure stops the remaining settings. The log of the setting being
					// processed gets the stack trace, and records already collected are still
					// saved below.
					String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
					if(log!=null){
						log.setException(exceptionStr);
						logList.add(log);
					}
				}
			}
			logger.info("判断suspectList是否为空：开始");
			// The save runs outside the inner try, so a partial result from settings that finished
			// before an exception is still stored.
			if(EmptyUtil.isNoEmpty(suspectList)){
				SaveServiceHelper.save(suspectList.toArray(new DynamicObject[0]));
			}
			logger.info("判断suspectList是否为空：结束");
		}finally{
			// Flushes every collected log in one batch, whether generation succeeded or not.
			PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);
			payLogger.logBatch(logList);
		}
	}

	/**
	 * Applies the rule's target filter and then picks a strategy. With exactly one target left,
	 * the check entity is queried with that target's own values. With several, all candidate check
	 * rows are loaded and joined to the targets in memory. When no target passes, nothing happens.
	 */
	protected void dealOneMatchRule(DynamicObject suspectSet,String targetEntityNumber, String checkEntityNumber, DynamicObject matchRule, List<Long> billIds, Set<Long> hasComfirmBillIds, SuspectRepeatLog log, List<DynamicObject> suspectList) {

		// 1.进行目标单过滤
		String targetFilterRecord = matchRule.getString("destfilterrecord_tag");
		Set<Long> fitTargetIds = getFitBillIds(targetFilterRecord,targetEntityNumber,billIds);
		// 2.判断目标单是否为一条
		if (EmptyUtil.isNoEmpty(fitTargetIds)) {
			if (fitTargetIds.size() == 1) {
				oneDataCheck(fitTargetIds,matchRule,suspectSet,targetEntityNumber,checkEntityNumber,hasComfirmBillIds,log,suspectList);
			} else {
				manyDataCheck(fitTargetIds,matchRule,suspectSet,targetEntityNumber,checkEntityNumber,hasComfirmBillIds,log,suspectList);
			}
		}
	}

	/**
	 * Handles the single-target case: it builds the check query from the target's own field
	 * values, so only likely duplicates are read from the database.
	 */
	private void oneDataCheck(Set<Long> fitTargetIds, DynamicObject matchRule, DynamicObject suspectSet, String targetEntityNumber, String checkEntityNumber, Set<Long> hasComfirmBillIds, SuspectRepeatLog log, List<DynamicObject> suspectList) {
		//处理一条数据
		/*
		 *  1.先查询目标单据符合条件的records
		 *  2.判断目标单是否在records中
		 */
		Long fitTargetId = (Long)fitTargetIds.toArray()[0];
		String record = matchRule.getString("matchrecord_tag");
		// matchrecord_tag is a JSON list of maps. Each map pairs a target column (destkey) with a
		// check column (checkkey) and carries labels (destname, checkname, shortname). The pairing
		// is by list position, which later queries and joins rely on.
		List<Map<String, Object>> recordLists = SerializationUtils.fromJsonStringToList(record, Map.class);
		List<String> targetQueryList = recordLists.stream().map(s -> (String) s.get("destkey")).collect(Collectors.toList());
		DataSet targetDataSet = queryTargetDataSet(fitTargetIds,targetEntityNumber,targetQueryList);
		// The emptiness test runs on a copy so the original dataset can still be read later for
		// its billno.
		if(targetDataSet== null || targetDataSet.copy().isEmpty()) {return;}
		List<String> checkQueryList = recordLists.stream().map(s -> (String) s.get("checkkey")).collect(Collectors.toList());
		String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
		Map<String, Object> checkMap = getQfilterByEntity(checkFilterRecord,checkEntityNumber);
		String datefield = (String) checkMap.get("datefield");
		DataSet repeatDataSet = queryRepeatDataSet(matchRule,checkMap,checkEntityNumber,checkQueryList,targetEntityNumber,targetDataSet,targetQueryList,fitTargetId);
		long beginTime = System.currentTimeMillis();
		logger.info("单笔判断是否为空前时间："+beginTime);
		// Null means the advanced filter rejected every check row, and an empty dataset means no
		// check bill shares the values; either way nothing is recorded.
		if(repeatDataSet!=null && repeatDataSet.hasNext()){
			String targetBillno = targetDataSet.iterator().next().getString("targetBillno");
			// Adds the target id and billno to every check row as constant expressions, giving the
			// rows the shape recordRepeatDataSet needs. For id 1001 and billno P001, the
			// expressions are "1001" and "'P001'".
			repeatDataSet = repeatDataSet.addFields(new String[]{String.valueOf(fitTargetId),"'"+targetBillno+"'"},new String[]{"targetId","targetBillno"});
			logger.info("单笔判断是否为空后时间："+(System.currentTimeMillis()-beginTime));
			Set<Long> writeBackId = new HashSet<>(16);
			beginTime = System.currentTimeMillis();
			logger.info("单笔repeat保存开始："+beginTime);
			// The rows here carry only check-side columns, so the descriptions are read by
			// checkkey; in the many-target case they are read by destkey.
			recordRepeatDataSet(writeBackId,hasComfirmBillIds,suspectList,recordLists,repeatDataSet,log,suspectSet,targetEntityNumber,checkEntityNumber,datefield,"checkkey");
			logger.info("单笔repeat保存结束"+(System.currentTimeMillis()-beginTime));
			// Marks every target that got a record with the sign value "0" and the setting's fail
			// message.
			writeBackTargetBillMessage(suspectSet,writeBackId,targetEntityNumber,"0");
		}
		logger.info("endTime："+(System.currentTimeMillis()-beginTime));
	}

	/**
	 * Builds the check query for one target. The base filter from the rule's check condition is
	 * ANDed with a clause matching the target's values, and the self id is excluded when both
	 * entities are the same. The check rows are then optionally narrowed by the advanced
	 * expression.
	 */
	private DataSet queryRepeatDataSet(DynamicObject matchRule, Map<String, Object> checkMap, String checkEntityNumber, List<String> checkQueryList, String targetEntityNumber, DataSet targetDataSet, List<String> targetQueryList, Long fitTargetId) {
		/*
		 * 检查单查询条件
		 * 		1. 检查单基础 QFilter
		 * 		2. 匹配规则
		 * 		3. 检查单日期字段
		 * 		4. 目标单在检查单中,并且符合条件的数据
		 */
		String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
		QFilter checkFilter = (QFilter) checkMap.get("qfilter");
		List<String> queryList = new ArrayList<>(checkQueryList.size());
		queryList.addAll(checkQueryList);
		// 2. 增加日期字段
		String datefield = (String) checkMap.get("datefield");
		// The date field is queried as well, so each entry can store the check bill's date, but it
		// is not added twice when it is already a match column.
		if(datefield!=null && !checkQueryList.contains(datefield)){
			queryList.add(datefield);
		}
		logger.info("checkFilter业务单查询条件处理前："+checkFilter);
		if(targetEntityNumber.equals(checkEntityNumber)){
			// When target and check entity are the same, the target itself would match every one
			// of its own values, so its id is excluded.
			checkFilter.and("id","!=",fitTargetId);
		}
		DataSet checkDataSet;
		// 3. 查询检查单符合条件的数据
		Map<String,QFilter> record = new HashMap<String,QFilter>(16);
		// Each target row becomes an AND of equalities on the paired columns, and the rows are
		// ORed together in the map's "record" slot. Example: with pairs amount/amount and
		// payee/payeename and a row (100, A), the clause is amount = 100 AND payeename = A.
		for(Row row :targetDataSet.copy()){
			QFilter tempFilter = QFilter.of("1 = 1");
			for(int i = 0 ;i < targetQueryList.size();i++){
				Object value =row.get(targetQueryList.get(i));
				tempFilter.and(checkQueryList.get(i),"=",value);
			}
			record.put("record",record.getOrDefault("record",null) == null? tempFilter :record.get("record").or(tempFilter));
		}
		// Only the combined clause is added, so a check bill matches only when all paired columns
		// equal one target row.
		checkFilter.and(record.get("record"));
		logger.info("checkFilter业务单查询条件处理后："+checkFilter);
		//查询DateSet未处理单据
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(checkEntityNumber);
		String queryFiled= ",id as checkId,billno as checkBillno,creator as checkCreator";
		// Basedata entities have no billno column, so their id is shown as the bill number.
		if( mainType instanceof BasedataEntityType){
			queryFiled= ",id as checkId,id as checkBillno,creator as checkCreator" ;
		}
		checkDataSet = QueryServiceHelper.queryDataSet( "checkDataSet", checkEntityNumber,
				TmcBusinessBaseHelper.listToString(queryList)+queryFiled ,
				checkFilter.toArray(), null);
		//处理高级过滤
		if(!"".equals(checkMap.get("expression"))){
			logger.info("高级过滤："+checkMap.get("expression"));
			List<Long> checkIdLists = new ArrayList<>(16);
			for (Row row : checkDataSet.copy()) {
				checkIdLists.add(row.getLong("checkId"));
			}
			Set<Long> fitCheckIds = getFitBillIds(checkFilterRecord, checkEntityNumber, checkIdLists);
			if(EmptyUtil.isEmpty(fitCheckIds)){
				// Returning null tells the caller that no check bill survived the advanced filter.
				return null;
			}
			checkDataSet = checkDataSet.filter("checkId in ("+TmcBusinessBaseHelper.idListToString(new ArrayList<>(fitCheckIds)) +")");
		}
		return checkDataSet;
	}


	/**
	 * Handles several targets at once: it loads every check row that passes the rule's check
	 * condition and then joins those rows to the targets on the paired columns. The query count
	 * stays the same however many targets there are.
	 */
	private void manyDataCheck(Set<Long> fitTargetIds, DynamicObject matchRule, DynamicObject suspectSet, String targetEntityNumber, String checkEntityNumber, Set<Long> hasComfirmBillIds, SuspectRepeatLog log, List<DynamicObject> suspectList) {
		//处理多条数据
		/*
		 *  1.先查询目标单据符合条件的records
		 *  2.判断目标单是否在records中
		 */
		String record = matchRule.getString("matchrecord_tag");
		List<Map<String, Object>> recordLists = SerializationUtils.fromJsonStringToList(record, Map.class);
		List<String> targetQueryList = recordLists.stream().map(s -> (String) s.get("destkey")).collect(Collectors.toList());
		DataSet targetDataSet = queryTargetDataSet(fitTargetIds,targetEntityNumber,targetQueryList);
		if(targetDataSet== null || targetDataSet.copy().isEmpty()) {return;}
		List<String> checkQueryList = recordLists.stream().map(s -> (String) s.get("checkkey")).collect(Collectors.toList());
		String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
		Map<String, Object> checkMap = getQfilterByEntity(checkFilterRecord,checkEntityNumber);
		String datefield = (String) checkMap.get("datefield");
		// Unlike the single case, the query carries no condition from the target values; the
		// narrowing happens in the join.
		DataSet checkDataSet = queryCheckDataSet(matchRule,checkMap,checkEntityNumber,checkQueryList);
		if(checkDataSet!=null && checkDataSet.hasNext()){
			//判断目标单是否在records中,进行Join处理
			long beginTime = System.currentTimeMillis();
			logger.info("Join前时间："+beginTime);
			DataSet repeatDataSet = dealJoinDataSet(targetDataSet,checkDataSet,targetQueryList,checkQueryList,datefield);
			logger.info("Join后时间："+(System.currentTimeMillis()-beginTime));
			if(targetEntityNumber.equals(checkEntityNumber)){
				// With the same entity on both sides, each target would join to itself, so pairs
				// with equal ids are dropped.
				repeatDataSet = repeatDataSet.filter("targetId != checkId");
			}
			beginTime = System.currentTimeMillis();
			logger.info("判断是否为空前时间："+beginTime);
			if(repeatDataSet!=null && repeatDataSet.hasNext()){
				logger.info("判断是否为空后时间："+(System.currentTimeMillis()-beginTime));
				Set<Long> writeBackId = new HashSet<>(16);
				beginTime = System.currentTimeMillis();
				logger.info("repeat保存开始："+beginTime);
				// The join keeps only target-side match columns, so the descriptions are read by
				// destkey.
				recordRepeatDataSet(writeBackId,hasComfirmBillIds,suspectList,recordLists,repeatDataSet,log,suspectSet,targetEntityNumber,checkEntityNumber,datefield,"destkey");
				logger.info("repeat保存结束"+(System.currentTimeMillis()-beginTime));
				writeBackTargetBillMessage(suspectSet,writeBackId,targetEntityNumber,"0");
			}
			logger.info("endTime："+(System.currentTimeMillis()-beginTime));
		}
	}

	/**
	 * Removes fcs_suspectbill records of the given bills that belong to one setting; records from
	 * other settings stay.
	 */
	private void deleteSupectData(List<Long> billIds,Object pkValue) {
		QFilter repeatFilter = new QFilter("billid", QCP.in, billIds);
		repeatFilter.and("suspectset",QCP.equals,pkValue);
		DeleteServiceHelper.delete("fcs_suspectbill",repeatFilter.toArray());
	}

	private DataSet queryTargetDataSet(Set<Long> fitTargetIds, String targetEntity, List<String> targetQueryList) {
		QFilter targetFilter = new QFilter("id", QCP.in, fitTargetIds);
		logger.info("targetFilter目标单查询条件："+targetFilter);
		// The target's key columns are read together with its id, billno and creator under fixed
		// aliases that the later steps look up by name.
		return QueryServiceHelper.queryDataSet("targetDataSet", targetEntity, TmcBusinessBaseHelper.listToString(targetQueryList)+",id as targetId,billno as targetBillno,creator as checkCreator", targetFilter.toArray(), null);
	}

	/**
	 * Returns every check row that passes the rule's base condition and, when present, its
	 * advanced expression. There is no restriction by target values, so the caller's join decides
	 * which rows are duplicates.
	 */
	private DataSet queryCheckDataSet(DynamicObject matchRule, Map<String, Object> checkMap, String checkEntityNumber, List<String> checkQueryList) {
		/*
		 * 检查单查询条件
		 * 		1. 检查单基础 QFilter
		 * 		2. 匹配规则
		 * 		3. 检查单日期字段
		 */
		String checkFilterRecord = matchRule.getString("checkfilterrecord_tag");
		QFilter checkFilter = (QFilter) checkMap.get("qfilter");
		List<String> queryList = new ArrayList<>(checkQueryList.size());
		queryList.addAll(checkQueryList);
		// 2. 增加日期字段
		String datefield = (String) checkMap.get("datefield");
		if(datefield!=null && !checkQueryList.contains(datefield)){
			queryList.add(datefield);
		}
		logger.info("checkFilter业务单查询条件："+checkFilter);
		DataSet checkDataSet;
		//查询DateSet未处理单据
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(checkEntityNumber);
		String queryFiled= ",id as checkId,billno as checkBillno";
		if( mainType instanceof BasedataEntityType){
			queryFiled= ",id as checkId,id as checkBillno" ;
		}
		checkDataSet = QueryServiceHelper.queryDataSet( "checkDataSet", checkEntityNumber,
				TmcBusinessBaseHelper.listToString(queryList)+queryFiled ,
				checkFilter.toArray(), null);
		//处理高级过滤
		if(!"".equals(checkMap.get("expression"))){
			logger.info("高级过滤："+checkMap.get("expression"));
			List<Long> checkIdLists = new ArrayList<>(16);
			for (Row row : checkDataSet.copy()) {
				checkIdLists.add(row.getLong("checkId"));
			}
			Set<Long> fitCheckIds = getFitBillIds(checkFilterRecord, checkEntityNumber, checkIdLists);
			if(EmptyUtil.isEmpty(fitCheckIds)){
				return null;
			}
			checkDataSet = checkDataSet.filter("checkId in ("+TmcBusinessBaseHelper.idListToString(new ArrayList<>(fitCheckIds)) +")");
		}
		return checkDataSet;
	}

	/**
	 * Joins target to check rows on each index-paired column. Example: destkey amount with
	 * checkkey amount and destkey payee with checkkey payeename gives two on-conditions. The
	 * result keeps the target's match columns, id, billno and creator, plus the check id, billno
	 * and, when set, the date column.
	 */
	private DataSet dealJoinDataSet(DataSet targetDataSet, DataSet checkDataSet, List<String> targetQueryList, List<String> checkQueryList, String datefield) {
		JoinDataSet joinDataSet = targetDataSet.join(checkDataSet);
		for (int i = 0; i < targetQueryList.size(); i++) {
			logger.info(targetQueryList.get(i)+"============"+checkQueryList.get(i));
			joinDataSet.on(targetQueryList.get(i), checkQueryList.get(i));
		}
		List<String> selectTargetList = new ArrayList<>(16);
		selectTargetList.addAll(targetQueryList);
		selectTargetList.add("targetId");
		selectTargetList.add("targetBillno");
		selectTargetList.add("checkCreator");
		List<String> selectCheckList = new ArrayList<>(16);
		selectCheckList.add("checkId");
		selectCheckList.add("checkBillno");
		if(datefield!=null){
			selectCheckList.add(datefield);
		}
		return joinDataSet.select(selectTargetList.toArray(new String[0]), selectCheckList.toArray(new String[0])).finish();
	}


	/**
	 * Turns each repeat row into an entry. Rows are grouped by target id plus the target
	 * description, so one fcs_suspectbill holds all check bills that match one target on the same
	 * values. Example: target 1001 matching checks 2001 and 2002 on amount 100 gives one record
	 * with two entries. The ids of affected targets are collected in writeBackId.
	 */
	private void recordRepeatDataSet(Set<Long> writeBackId, Set<Long> recordInfoIds, List<DynamicObject> suspectList, List<Map<String, Object>> recordLists, DataSet repeatDataSet, SuspectRepeatLog log, DynamicObject suspectSet, String targetEntity, String checkEntityName, String datefield, String queruKey) {
		// 3. 记录详细信息
		Map<String,String> targetFileldName = recordLists.stream().collect(Collectors.toMap(s->(String)s.get(queruKey),s->(String)(StringUtils.isEmpty((String)s.get("shortname"))? s.get("destname") : s.get("shortname"))));
		Map<String,String> checkFileldName = recordLists.stream().collect(Collectors.toMap(s->(String)s.get(queruKey),s->(String)(StringUtils.isEmpty((String)s.get("shortname"))? s.get("checkname") : s.get("shortname"))));
		String destDescribe;
		String suspectDescribe ;
		DynamicObject suspectBill;
		String mapKey;
		String checkCreator;
		Long targetId;
		Map<String,DynamicObject> recordMap = new HashMap<String,DynamicObject>(16);
		long beginTime = System.currentTimeMillis();
		logger.info("循环处理开始时间："+beginTime);
		for(Row row :repeatDataSet){
			targetId = row.getLong("targetId");
			checkCreator = row.getString("checkCreator");
			String targetBillno = row.getString("targetBillno");
			writeBackId.add(targetId);
			//拼接目标单数据
			destDescribe = dealDetailInfo(row,targetFileldName);
			suspectDescribe = dealDetailInfo(row,checkFileldName);
			//创建单据体
			mapKey = targetId+"_"+destDescribe;
			// Reuses the record already built for this target and description, so later matching
			// rows become extra entries.
			DynamicObject mapValue = recordMap.getOrDefault(mapKey, null);
			if(mapValue != null){
				suspectBill = mapValue;
			}else{
				suspectBill = TmcDataServiceHelper.newDynamicObject("fcs_suspectbill");
				suspectBill.set("billid",targetId);
				suspectBill.set("billno",targetBillno);
				suspectBill.set("billentity",targetEntity);
				suspectBill.set("destdescribe",destDescribe);
				suspectBill.set("suspectset",suspectSet.getPkValue());
				suspectBill.set("ctrltype",suspectSet.getString("ctrltype"));
				suspectBill.set("creator",checkCreator);
				// Targets whose source bill was already confirmed as landing start confirmed, with
				// uprecordconfirm marking that the confirmation was inherited.
				if(recordInfoIds.contains(targetId)){
					suspectBill.set("confirm",true);
					suspectBill.set("uprecordconfirm",true);
				}
				// The log gets one detail per new record, not one per entry.
				setSuspectRepeatLogInfo(log,suspectSet,targetEntity,targetId,targetBillno);
			}
			DynamicObjectCollection suspectEntry = suspectBill.getDynamicObjectCollection("suspectentry");
			DynamicObject entry = suspectEntry.addNew();
			entry.set("suspectbillentity",checkEntityName);
			entry.set("suspectbillid",row.getLong("checkId"));
			entry.set("suspectbillno",row.get("checkBillno"));
			entry.set("suspectdescribe",suspectDescribe);
			// The date is copied only when the check condition filtered on a date field.
			if(datefield!=null) {entry.set("suspectdate",row.getDate(datefield));}
			recordMap.put(mapKey,suspectBill);
		}
		logger.info("循环处理结束时间"+(System.currentTimeMillis()-beginTime));
		logger.info("重复数据量："+recordMap.size());
		// Records are only collected here; suspectRepeatGen saves them all at the end.
		suspectList.addAll(recordMap.values());
	}

	/**
	 * Returns the target ids whose linked source bill is already confirmed as landing. It first
	 * reads access records that link a source id to each target id. A source counts when a
	 * confirmed landing record has it either as the main bill or in an entry. Example: with the
	 * link 10→20 and a confirmed landing record for bill 10, id 20 is returned.
	 */
	private Set<Long> getRecordInfo(List<Long> billIds) {
		QFilter recordFilter = new QFilter("destbillpkid",QCP.in,billIds);
		Map<Object, DynamicObject> records= BusinessDataServiceHelper.loadFromCache("fcs_payaccess_record",recordFilter.toArray());
		Set<Long> srcbillpkids = new HashSet<>(16);
		List<Pair<Long,Long>> collectList =  new ArrayList<>(10);
		if(!records.isEmpty()){
			records.values().forEach(r ->collectList.add(Pair.of(r.getLong("srcbillpkid"),r.getLong("destbillpkid"))));
			srcbillpkids = records.values().stream()
					.map(o -> o.getLong("srcbillpkid")).collect(Collectors.toSet());
		}
		Set<Long> confirmIds = new HashSet<>(16);
		// With no linked source bills there is nothing to inherit, and an empty set is returned.
		if(srcbillpkids.size() > 0){
			//先判断当前是否为落地单据
			QFilter qFilter = new QFilter("billid", QCP.in, srcbillpkids);
			qFilter.and("confirm", QCP.equals, true);
			qFilter.and("ctrltype",QCP.equals,SuspectCtrlTypeEnum.LANDING.getValue());
			DynamicObjectCollection query = QueryServiceHelper.query("fcs_suspectbill", "id,billid", qFilter.toArray());
			DynamicObject[] bills = query.toArray(new DynamicObject[0]);
			if(EmptyUtil.isNoEmpty(bills)){
				for (DynamicObject bill : bills) {
					Long srcBillId = bill.getLong("billid");
					collectList.forEach(c -> {
						// Every target linked to the confirmed source is added, so one source can
						// confirm several targets.
						if(c.getLeft().equals(srcBillId)){confirmIds.add(c.getRight());}
					});
				}
			}
			QFilter entryFilter = new QFilter("suspectentry.suspectbillid", QCP.in, srcbillpkids);
			entryFilter.and("confirm",QCP.equals,true);
			entryFilter.and("ctrltype",QCP.equals,SuspectCtrlTypeEnum.LANDING.getValue());
			//再查询关联单据是否为落地单据
			DynamicObjectCollection fcsSuspectbills = QueryServiceHelper.query("fcs_suspectbill",
					"id,billid,suspectentry.suspectbillid suspectbillid",
					entryFilter.toArray());
			if(EmptyUtil.isNoEmpty(fcsSuspectbills)){
				for (DynamicObject bill : fcsSuspectbills) {
					Long srcBillId = bill.getLong("suspectbillid");
					collectList.forEach(c -> {
						if(c.getLeft().equals(srcBillId)){confirmIds.add(c.getRight());}
					});
				}
			}
		}
		return confirmIds;
	}

	/**
	 * Joins "label：value;" lines, each ending in CRLF, one per match column, for example
	 * "Amount：100;". The order follows HashMap iteration, not the rule order.
	 */
	private String dealDetailInfo(Row row, Map<String, String> fileldName) {
		StringBuilder builder = new StringBuilder();
		for(Map.Entry<String,String> field : fileldName.entrySet()){
			Object value = row.get(field.getKey());
			builder.append(field.getValue());
			builder.append("：");
			builder.append(value);
			builder.append(";");
			builder.append("\r\n");
		}
		return builder.toString();
	}

	/**
	 * Reads a serialized condition and returns a map with up to three keys. "qfilter" holds the
	 * built filter, or "1 = 1" when the condition is empty, so callers can always AND to it.
	 * "expression" holds the advanced expression, or "" when there is no condition. "datefield"
	 * holds the first filtered field that is a DateTimeProp, and the key is absent when there is
	 * none.
	 */
	private Map<String, Object> getQfilterByEntity(String record, String entityName) {
		Map<String, Object> returnMap = new HashMap<>(16);
		QFilter qFilter = null;
		String expression = "";
		if(EmptyUtil.isNoEmpty(record)){
			CRCondition targetCondition = SerializationUtils.fromJsonString(record, CRCondition.class);
			FilterCondition filterCondition = targetCondition.getFilterCondition();
			List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
			// 1. 获取第一个为日期类型的筛选字段
			List<String> filterNameList = filterRow.stream().map(SimpleFilterRow::getFieldName).collect(Collectors.toList());
			for (String filterName : filterNameList) {
				// Only the first date field found in filter-row order is used; later date filters
				// are not stored.
				DynamicProperty property = mainType.getProperty(filterName);
				if (property instanceof DateTimeProp) {
					returnMap.put("datefield",filterName);
					break;
				}
			}
			FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
			filterBuilder.buildFilter();
			qFilter = filterBuilder.getQFilter();
			expression = targetCondition.getExpression();
		}
		returnMap.put("qfilter",qFilter !=null? qFilter : QFilter.of("1 = 1"));
		returnMap.put("expression",expression);
		return returnMap;
	}

	//按过滤条件筛选单据id
	private Set<Long> getFitBillIds(String filter, String entity, List<Long> billIds) {
		Set<Long> fitTargetIds;
		if (StringUtils.isNotBlank(filter)) {
			logger.info("处理前idSize()："+billIds.size());
			CRCondition targetCondition = SerializationUtils.fromJsonString(filter, CRCondition.class);
			ConditionFactory factory = new ConditionFactory();
			factory.init(targetCondition,entity);
			// 过滤之后的单据id
			fitTargetIds = factory.runCondition(new HashSet(billIds));
			logger.info("处理后idSize()："+fitTargetIds.size());
		} else {
			fitTargetIds = new HashSet<>(billIds);
		}
		return fitTargetIds;
	}

	/**
	 * Builds a parameterized UPDATE on the entity's table. The sign field is set to checkStatus
	 * and the message field to the setting's fail message, with field names mapped to column
	 * aliases. Example: with both fields set, the SQL is "update T set A = ?,B = ? where fid in
	 * (…)" with the parameters [checkStatus, failMessage].
	 */
	private void writeBackTargetBillMessage(DynamicObject suspectSet, Set<Long> writeBackId, String targetEntity,String checkStatus) {
		//获取本单的落地校验字段
		String checkSignField = suspectSet.getString("checksignfield");
		String messageField = suspectSet.getString("messagefield");
		boolean updateSrcBill = false;
		StringBuilder updateSql = new StringBuilder();
		List<Object> params = new ArrayList<>(2);
		String failMessage = suspectSet.getString("failmessage");
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntity);
		String table = mainType.getAlias();
		Map<String, IDataEntityProperty> fields = mainType.getFields();
		updateSql.append("update ");
		updateSql.append(table);
		updateSql.append(" set ");
		if(EmptyUtil.isNoEmpty(checkSignField)){
			checkSignField = fields.get(checkSignField).getAlias();
			updateSql.append(checkSignField);
			updateSql.append(" = ?");
			params.add(checkStatus);
			updateSrcBill = true;
		}
		if(EmptyUtil.isNoEmpty(messageField)){
			messageField = fields.get(messageField).getAlias();
			// The comma is added only when the sign field was already written.
			if(updateSrcBill){
				updateSql.append(",");
			}
			updateSql.append(messageField);
			updateSql.append(" = ?");
			params.add(failMessage);
			updateSrcBill = true;
		}
		updateSql.append(" where fid in (");
		updateSql.append(TmcBusinessBaseHelper.idListToString(new ArrayList<>(writeBackId)));
		updateSql.append(")");
		// When the setting names neither field, there is nothing to set and no SQL is run.
		if(updateSrcBill ){
			DBRoute dbroute =  new DBRoute(mainType.getDBRouteKey());
			DB.execute(dbroute,updateSql.toString(),params.toArray());
		}
	}

	/**
	 * 修改防重对应字段信息
	 *
	 * @param billIds
	 * @param confirmStatu
	 */
	public void updateSuspectRepeatInfo(List<Long> billIds,Map<String,Set<Long>> confirmBillls,String confirmStatu) {
		//修改疑似重复状态
		String updateSql  = null;
		// Confirming ("1") stamps the current user and the time. Any other value clears the
		// confirmer to 0 and the date to null. billIds are fcs_suspectbill ids, not target bill
		// ids.
		if("1".equals(confirmStatu)){
			long currUserId = RequestContext.get().getCurrUserId();
			updateSql = "update t_fcs_suspectbill set fconfirm  = ?, fconfirmer = ?,fconfirmdate = ?  where fid in ("+TmcBusinessBaseHelper.idListToString(billIds)+")";
			DB.execute(DBRoute.of("tmc"), updateSql,new Object[]{confirmStatu,currUserId,new Date()});
		}else{
			updateSql = "update t_fcs_suspectbill set fconfirm  = ?, fconfirmer = 0,fconfirmdate = null where fid in ("+TmcBusinessBaseHelper.idListToString(billIds)+")";
			DB.execute(DBRoute.of("tmc"), updateSql,new Object[]{confirmStatu});
		}
		//先按照中防重的单据分离
		for(Map.Entry<String, Set<Long>> entry : confirmBillls.entrySet()) {
			String entityNumber = entry.getKey();
			Set<Long> confirmBilllIds = entry.getValue();
			QFilter qFilter = new QFilter("destentity.number",QCP.equals,entityNumber);
			qFilter.and("enable",QCP.equals,BaseEnableEnum.ENABLE.getValue());
			Map<Object, DynamicObject> suspectSets = TmcDataServiceHelper.loadFromCache("fcs_suspectset",
					"checksignfield,messagefield,failmessage",
					qFilter.toArray());
			// Only the first enabled setting for the entity that has a sign or message field is
			// used for the write-back.
			DynamicObject suspectSet = suspectSets.values().stream().filter(s ->
					EmptyUtil.isNoEmpty(s.getString("checksignfield"))
					|| EmptyUtil.isNoEmpty(s.getString("messagefield")))
					.findFirst().orElse(null);
			if(suspectSet!=null){
				//需要来更新单据上的防重校验字段
				if("1".equals(confirmStatu)) {
					// On confirmation, the loaded setting's fail message is replaced in memory by
					// a localized confirmation text, so the target bill shows that text instead of
					// the duplicate warning.
					suspectSet.set("failmessage", ResManager.loadKDString("已落地确认，非重复业务。", "SuspectRepeatServiceImpl_1", "tmc-fcs-service", new Object[0]));
				}
				writeBackTargetBillMessage(suspectSet,confirmBilllIds,entityNumber,confirmStatu);
			}
		}
	}

	/**
	 * Starts a log of type "suspect" for one setting, stamped with the setting id, the current
	 * time in milliseconds and the request trace id.
	 */
	private SuspectRepeatLog createRepeatLog(DynamicObject suspectSet) {
		SuspectRepeatLog ctrlLog = new SuspectRepeatLog();
		ctrlLog.setLogType("suspect");
		ctrlLog.setRepeatSet((Long) suspectSet.getPkValue());
		ctrlLog.setTime(new Date().getTime());
		ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));
		return ctrlLog;
	}

	private void setSuspectRepeatLogCostTime(SuspectRepeatLog log, long time) {
		// Converts elapsed nanoseconds to whole milliseconds by integer division, so 2,500,000 ns
		// gives 2 ms.
		long costMs = (System.nanoTime() - time) / 1000L / 1000L;
		log.setCostTime(costMs);
	}

	/**
	 * Creates the detail list on first use and adds one detail for the target. It also puts the
	 * setting's fail message into the exception field, so any log with a detail carries that
	 * message.
	 */
	private void setSuspectRepeatLogInfo(SuspectRepeatLog log, DynamicObject suspectSet, String targetEntity, Long targetId, String targetBillno) {
		List<SuspectRepeatDetail> detailsList = log.getDetailList();
		if(EmptyUtil.isEmpty(detailsList)) {
			detailsList = new ArrayList<SuspectRepeatDetail>(16);
			log.setDetailList(detailsList);
		}
		log.setException(suspectSet.getString("failmessage"));
		SuspectRepeatDetail detail = new SuspectRepeatDetail();
		detail.setDestBillType(targetEntity);
		detail.setDestBillId(targetId);
		detail.setDestNumber(targetBillno);
		detailsList.add(detail);
	}

}
