/*
 * Records source-to-target link rows in fcs_payaccess_record for newly saved target bills, and
 * deletes them by target bill id. savePayAccess walks the bills and skips any that already have
 * records. For each other bill, saveOrSubmitDeal sends it either to the conversion path, which
 * reads link rows from the bill, or to the configured path, which matches an enabled fcs_payaccess
 * setting. Both paths queue records in recordList and write the source type and id onto the
 * per-bill accessLog field, so accessLog must be set before either path runs. Each bill's timing
 * log is written as the bill finishes, and all queued records are saved in one batch after the
 * loop.
 */
package kd.tmc.fcs.mservice.payaccess;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.NewWayEnum;
import kd.tmc.fcs.common.helper.PayAccessHelper;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

public class PayAccessModifyServiceImpl {
	private static final Log logger = LogFactory.getLog(PayAccessModifyServiceImpl.class);
	/**
	 * Log of the bill now being processed. savePayAccess replaces it for each bill, and the
	 * record-building methods fill it in through this field rather than through a parameter.
	 */
	private RepeatCtrlLog accessLog;
	/**
	 * Records queued across all bills of one savePayAccess call. Nothing is written until the loop
	 * ends, so a failed bill can drop its own rows without touching the database.
	 */
	private final List<DynamicObject> recordList = new ArrayList<>(16);

	/**
	 * Removes every link record whose destbillpkid, the target bill id, is in idSet. It does not
	 * match on the entry-level destbillid.
	 */
	public void deletePayAccess(Set<Object> idSet) {
		QFilter qFilter = new QFilter("destbillpkid", QCP.in, idSet);
		DeleteServiceHelper.delete("fcs_payaccess_record", qFilter.toArray());
	}

	public void savePayAccess(DynamicObject[] bills, Map<String, String> variables) {
		// 已存在的链路记录，按目标单据id分组
		Map<Long, List<DynamicObject>> payRecordsByDestId = PayAccessHelper.getPayAccessRecordByDestBills(bills).getLeft();

		boolean isFullNodeCtrl = PayAccessHelper.isFullNodeCtrl();
			for (DynamicObject bill : bills) {
				// 检查是否存在记录，如果不存在，则记录关联关系
				if (payRecordsByDestId.containsKey(bill.getLong("id"))) {
					// Only bills with no link records at all are processed, so saving an already
					// recorded bill again adds nothing.
					continue;
				}
				// 添加日志内容
				long time = System.nanoTime();
				accessLog = createRepeatLog(bill, "accessrecord");
				// Marks where this bill's records start, so a failure can trim only those records.
				int recordCount = recordList.size();
				try {
					saveOrSubmitDeal(bill, variables, isFullNodeCtrl);
				} catch (Exception e) {
					String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
					accessLog.setException(exceptionStr);
					// A failed bill keeps none of the records it queued before the failure.
					recordList.subList(recordCount, recordList.size()).clear();
					// Only business exceptions abort the whole call. Any other failure, such as
					// the unmatched-entry exception from getEntryKeyMap, stays in the log and the
					// loop moves on to the next bill.
					if (e instanceof KDBizException) {
						throw (KDBizException)e;
					}
				} finally {
					// Runs for every processed bill, failed or not, so its elapsed time is always
					// logged.
					saveLog(accessLog,time);
				}
			}
			if (EmptyUtil.isNoEmpty(recordList)) {
				// One save covers all bills, so if it fails, no bill of this call is recorded.
				SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
			}
	}

	private void saveOrSubmitDeal(DynamicObject bill, Map<String, String> variables, boolean isFullNodeCtrl) throws Exception {
		// 判断是否为转换单据操作
		Map<String, Object> botpMap = PayAccessHelper.getBotpInfo(bill);
		boolean isBotp = (boolean)botpMap.get("isBotp");
		// Import operations that are not conversions record nothing, while a conversion is
		// recorded even when an import flag is present.
		if (!isBotp && (variables.containsKey("importtag_of_datasource") || variables.containsKey("importtype"))) {
			return;
		}
		if (isBotp) {
			recordLingInfoByBotp(botpMap, bill);
		} else {
			noBotpCreateBill(bill, variables, isFullNodeCtrl);
		}
	}

	/**
	 * Builds one record per link row of a converted bill. lkinfo holds two metadata keys,
	 * entryName and srcEntityNumber; every other key maps a link property name to its link rows.
	 * Rows without the <prop>_sbillid field are skipped, and entry keys are looked up once per
	 * link property, on its first usable row.
	 */
	private void recordLingInfoByBotp(Map<String, Object> botpMap, DynamicObject bill) throws Exception {
		Map<String, Object> linkMaps = (Map<String, Object>) botpMap.get("lkinfo");
		for (Map.Entry<String,Object> linkMap : linkMaps.entrySet()) {
			String linkProp = linkMap.getKey();
			if ("entryName".equals(linkProp) || "srcEntityNumber".equals(linkProp)) {
				continue;
			}
			String entryName = (String) linkMaps.get("entryName");
			List<DynamicObject> linkLists = (List<DynamicObject>)linkMap.getValue();
			Map<String, String> entryKeyMap = new HashMap<>(16);
			Map<String, String> fullLinkMap = new HashMap<>(16);
			for (DynamicObject link : linkLists) {
				if (!link.getDynamicObjectType().getProperties().containsKey(linkProp + "_sbillid")) {
					continue;
				}
				Long srcBillId = link.getLong(linkProp + "_sbillid");
				Long sid = link.getLong(linkProp + "_sid");
				String srcEntityNumber = (String) linkMaps.get("srcEntityNumber");
				String destEntityNumber = bill.getDynamicObjectType().getName();
				if (entryKeyMap.isEmpty()) {
					entryKeyMap = getEntryKeyMap(srcEntityNumber, destEntityNumber, entryName, linkProp, srcBillId, sid);
				}
				String sourceEntryKey = entryKeyMap.get("sourceEntryKey");
				String targetEntryKey = entryKeyMap.get("targetEntryKey");
				// 记录防重关系表
				Object destId = ((DynamicObject) link.getParent()).getPkValue();
				saveBillTypeLog(accessLog, srcEntityNumber, destEntityNumber, srcBillId);
				DynamicObject record = TmcDataServiceHelper.newDynamicObject("fcs_payaccess_record");
				record.set("srcentity", srcEntityNumber);
				record.set("destentity", destEntityNumber);
				// With no conversion rule both entry keys are null, so srcidprop and destidprop
				// both come out as entry.
				record.set("srcidprop", srcEntityNumber.equals(sourceEntryKey) ? "head" : "entry");
				record.set("srcentryprop", sourceEntryKey);
				record.set("destentryprop", targetEntryKey);
				record.set("srcbillid", sid); // 源单分录
				record.set("srcbillpkid", srcBillId);
				record.set("destbillid", destId);
				record.set("destbillpkid", bill.getPkValue());
				record.set("destidprop", destEntityNumber.equals(targetEntryKey) ? "head" : "entry");
				record.set("newway", NewWayEnum.BOTP.getValue());
				// Full-link info is reused while rows share a source bill and is fetched again
				// when the source bill id changes.
				if (fullLinkMap.isEmpty() || !fullLinkMap.containsKey(srcBillId.toString())) {
					fullLinkMap = getFullLinkInfo(srcBillId, bill.getPkValue());
				}
				// An upstream batch number is carried forward. Without one, a new id is generated
				// for each record, so each record then gets its own batch number.
				record.set("batchno", fullLinkMap.getOrDefault("batchno", DBServiceHelper.genStringId()));
				record.set("fulllinkid", fullLinkMap.get(srcBillId.toString()));
				recordList.add(record);
			}
		}
	}

	/**
	 * Returns the source and target entry keys for a link. With one rule they come straight from
	 * that rule. With several rules the last rule's values are replaced. A head-level link, where
	 * srcBillId equals sid, uses the source entity itself. Otherwise each source entry is queried
	 * for row sid and the first entry holding it wins, e.g. srcBillId 100 and sid 200 picks the
	 * entry that contains row 200. The target key is the target entity for billhead_lk and
	 * entryName for any other property. With no rules both keys are null.
	 */
	private Map<String, String> getEntryKeyMap(String srcEntityNumber, String destEntityNumber, String entryName,
			String linkProp, Long srcBillId, Long sid) throws Exception {
		Map<String, String> returnMap = new HashMap<>(16);
		String sourceEntryKey = null;
		String targetEntryKey = null;
		List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(srcEntityNumber, destEntityNumber);
		Set<String> srcEntrySet = new HashSet<>(16);
		if (EmptyUtil.isNoEmpty(rules)) {
			for (ConvertRuleElement rule : rules) {
				sourceEntryKey = rule.getLinkEntityPolicy().getSourceEntryKey();
				targetEntryKey = rule.getLinkEntityPolicy().getTargetEntryKey();
				if (!sourceEntryKey.equals(srcEntityNumber)) {
					srcEntrySet.add(sourceEntryKey);
				}
			}
			// 多条规则默认按分录转单处理
			if (rules.size() > 1) {
				// 赋值分录 key和实体key相同时使用 key不同时查询分录处理
				logger.info("{ srcBillId: " + srcBillId + ";sid: " + sid + " }");
				if (!srcBillId.equals(sid)) {
					boolean isExist = false;
					for (String srcEntry : srcEntrySet) {
						QFilter qFilter = new QFilter(srcEntry + ".id", QCP.equals, sid);
						logger.info("srcEntry:" + srcEntry);
						boolean exists = TmcDataServiceHelper.exists(srcEntityNumber, qFilter.toArray());
						if (exists) {
							isExist = true;
							sourceEntryKey = srcEntry;
							break;
						}
					}
					// A plain Exception rather than a business one, so savePayAccess only logs it
					// and drops this bill's records.
					if (!isExist) {
						throw new Exception(ResManager.loadKDString("源单数据未查询到匹配的分录，事务未提交。",
								"PayAccessModifyServiceImpl_0", "tmc-fcs-mservice", new Object[0]));
					}
				} else {
					sourceEntryKey = srcEntityNumber;
				}
				// 根据关联字段确定目标单据关联关系的key
				logger.info("关联属性:" + linkProp);
				targetEntryKey = "billhead_lk".equals(linkProp) ? destEntityNumber : entryName;
			}
		}
		returnMap.put("sourceEntryKey", sourceEntryKey);
		returnMap.put("targetEntryKey", targetEntryKey);
		return returnMap;
	}

	/**
	 * 根据源单已有的链路记录计算全链路id及批次号
	 */
	private Map<String, String> getFullLinkInfo(Long srcBillId, Object pkValue) {
		Map<String, String> fullLinkMap = new HashMap<>(16);
		// Finds records in which the source bill was itself the target, which is the link one step
		// upstream.
		QFilter filter = new QFilter("destbillpkid", QCP.equals, srcBillId);
		Map<Object, DynamicObject> recordMap = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", filter.toArray());
		if (!recordMap.isEmpty()) {
			Iterator<DynamicObject> iterator = recordMap.values().iterator();
			// Only the first upstream record is read. With several, the map's iteration order
			// decides which one is used.
			DynamicObject upstreamRecord = iterator.next();
			String fullLinkId = upstreamRecord.getString("fulllinkid");
			if (EmptyUtil.isNoEmpty(fullLinkId)) {
				// 更新属性全链路信息
				String batchNo = upstreamRecord.getString("batchno");
				fullLinkMap.put("batchno", batchNo);
				// Extends the chain: an upstream fulllinkid of 10,20 with pkValue 30 gives
				// 10,20,30. The map is keyed by the source bill id as a string.
				fullLinkMap.put(srcBillId.toString(), fullLinkId + "," + pkValue);
			} else {
				// An upstream record without a chain id starts a new chain at the source bill and
				// supplies no batch number, e.g. source 20 and target 30 give 20,30.
				fullLinkMap.put(srcBillId.toString(), srcBillId + "," + pkValue);
			}
		} else {
			fullLinkMap.put(srcBillId.toString(), srcBillId + "," + pkValue);
		}
		return fullLinkMap;
	}

	/**
	 * Operations with a custom sign are matched by that sign. All others are matched by the source
	 * entity number passed in variables.
	 */
	private void noBotpCreateBill(DynamicObject bill, Map<String, String> variables, boolean isFullNodeCtrl) {
		// 获取当前操作的单据和前置单据数据 添加日志
		// 1. 包含特殊标记 特殊操作
		if (variables.containsKey("customsign")) {
			recordLingInfo(bill, variables, true, false);
		} else {
			// 2. 一般非botp新增
			recordLingInfo(bill, variables, false, isFullNodeCtrl);
		}
	}

	/**
	 * Builds records for a bill created outside conversion, driven by the enabled fcs_payaccess
	 * setting for this target type. Custom settings need iscustomentity 1 and code settings need
	 * isbotpadd 0. Nothing is recorded if the source identifier is empty or no setting matches.
	 */
	private void recordLingInfo(DynamicObject bill, Map<String, String> variables, boolean isCustom, boolean isFullNodeCtrl) {
		String destEntityNumber = bill.getDynamicObjectType().getName();
		String srcEntityNumber = (isCustom ? variables.get("customsign") : variables.get("srcEntityNumber"));
		// 3. 查询支付准入配置 <- 源单， 目标单据
		if (EmptyUtil.isNoEmpty(srcEntityNumber)) {
			QFilter filter = new QFilter("destentity.number", QCP.equals, bill.getDynamicObjectType().getName());
			filter.and("enable", QCP.equals, BaseEnableEnum.ENABLE.getValue());
			String newWay;
			if (isCustom) {
				filter.and("customsign", QCP.equals, srcEntityNumber);
				filter.and("iscustomentity", QCP.equals, "1");
				newWay = NewWayEnum.CUSTOM.getValue();
			} else {
				filter.and("srcentity.number", QCP.equals, srcEntityNumber);
				filter.and("isbotpadd", QCP.equals, "0");
				newWay = NewWayEnum.CODE.getValue();
			}

			DynamicObject payAccess = TmcDataServiceHelper.loadSingleFromCache("fcs_payaccess", filter.toArray());
			if (EmptyUtil.isNoEmpty(payAccess)) {
				// 4. 开始添加日志记录
				String destLkPkField = payAccess.getString("destlkpkfield");
				// The field holding the source bill id may be missing from the loaded bill type,
				// so its value is read from the database and set on the bill before use.
				if (!bill.getDataEntityType().getProperties().containsKey(destLkPkField)) {
					DynamicObject queryBill = TmcDataServiceHelper.loadSingle(bill.getPkValue(), destEntityNumber, destLkPkField);
					bill.set(destLkPkField, queryBill.get(destLkPkField));
				}
				Long srcBillId;
				try {
					srcBillId = bill.getLong(destLkPkField);
				} catch (Exception e) {
					srcBillId = 0L;// 关联字段取值失败时按0处理
				}
				// 5. 添加日志信息
				String destIdProp = "head";
				String targetEntryKey = bill.getDynamicObjectType().getName();
				Set<Long> idSet = new HashSet<>(16);
				Long destId = (Long) bill.getPkValue();
				String destLkField = payAccess.getString("destlkfield");
				if (destLkField.contains(".")) { // 说明是分录
					destIdProp = "entry";
					// The entry key is everything before the last dot, e.g. a.b.c gives a.b. One
					// record is then made for each row of that entry.
					targetEntryKey = destLkField.substring(0, destLkField.lastIndexOf("."));
					// 获取到当前分录所有的分录id
					DynamicObjectCollection collection = bill.getDynamicObjectCollection(targetEntryKey);
					idSet.addAll(collection.stream().map(s -> (Long) s.getPkValue()).collect(Collectors.toSet()));
				} else {
					idSet.add(destId);
				}
				// 5. 将记录内容存入防重表
				saveBillTypeLog(accessLog, srcEntityNumber, destEntityNumber, srcBillId);
				Map<String, String> fullLinkMap = new HashMap<>(16);
				for (Long id : idSet) {
					QFilter qFilter = new QFilter("destbillid", QCP.equals, id);
					// Ids that already have a record are skipped, so the same target row is not
					// recorded twice.
					if (TmcDataServiceHelper.exists("fcs_payaccess_record", qFilter.toArray())) {
						continue;
					}
					DynamicObject record = TmcDataServiceHelper.newDynamicObject("fcs_payaccess_record");
					record.set("srcentity", srcEntityNumber);
					record.set("destentity", destEntityNumber);
					record.set("srcidprop", ("1".equals(payAccess.getString("srclkprop")) ? "head" : "entry"));
					record.set("srcentryprop", srcEntityNumber);
					record.set("destentryprop", targetEntryKey);
					record.set("srcbillid", srcBillId); // 源单主表
					// Both source fields carry the same id, because a configured link only knows
					// the source bill.
					record.set("srcbillpkid", srcBillId);
					record.set("destbillid", id);
					record.set("destbillpkid", bill.getPkValue());
					record.set("destidprop", destIdProp);
					record.set("newway", newWay);
					if (fullLinkMap.isEmpty() || !fullLinkMap.containsKey(srcBillId.toString())) {
						fullLinkMap = getFullLinkInfo(srcBillId, bill.getPkValue());
					}
					record.set("batchno", fullLinkMap.getOrDefault("batchno", DBServiceHelper.genStringId()));
					record.set("fulllinkid", fullLinkMap.get(srcBillId.toString()));
					recordList.add(record);
				}
			}
		}
	}

	/**
	 * Starts the per-bill log with the target id and type, the log type, the current epoch
	 * milliseconds and the request trace id.
	 */
	private RepeatCtrlLog createRepeatLog(DynamicObject destBill, String logType) {
		RepeatCtrlLog ctrlLog = new RepeatCtrlLog();
		ctrlLog.setDestBillId(destBill.getLong("id"));
		ctrlLog.setDestBillType(destBill.getDynamicObjectType().getName());
		ctrlLog.setLogType(logType);
		ctrlLog.setTime(new Date().getTime());
		ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));
		return ctrlLog;
	}

	/**
	 * Only the source type and source id are written to the log.
	 */
	private void saveBillTypeLog(RepeatCtrlLog ctrlLog,
								 final String srcEntityNumber,
								 final String destEntityNumber,
								 final Long srcBillId) {
		ctrlLog.setSourceBillType(srcEntityNumber);
		ctrlLog.setSourceBillId(srcBillId);
	}

	private void saveLog(RepeatCtrlLog ctrlLog, final Long time) {
		// Entries are logged under the repeat-control service class rather than this class.
		PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);
		// Integer division truncates, e.g. 2,500,000 ns gives 2 ms.
		long costMs = (System.nanoTime() - time) / 1000L / 1000L;
		ctrlLog.setCostTime(costMs);
		payLogger.log(ctrlLog);
	}
}
