/*
 * Runs duplicate-submission and over-amount checks on destination bills before an operation, using
 * each bill's pay access records and the enabled check setting for its source and destination
 * entities. checkRepeat calls checkRepeatCtrl, which takes a batch of distributed locks, checks
 * each bill and flags the offending pay access records with their messages. It then either throws
 * at once, saves in the background, or, for black listed entities, saves synchronously so that
 * showRepeatResult can read the flags back and throw. Locks go back to the caller when the checks
 * pass and are freed on business exceptions. Outcomes are also written to a per-bill log, and some
 * records are marked successful through a message queue.
 */
package kd.tmc.fcs.mservice.repeat;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.NewWayEnum;
import kd.tmc.fcs.common.enums.RepeatCheckResultEnum;
import kd.tmc.fcs.common.helper.PayAccessHelper;
import kd.tmc.fcs.mservice.repeat.ctrl.CtrlDataBuilder;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 防重控制
 */
public class PayAccessRepeatCtrlServiceImpl {

    private static Log logger = LogFactory.getLog(PayAccessRepeatCtrlServiceImpl.class);

    private static final PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);

    /**
     * Holds the log of the bill currently in the loop of checkRepeatCtrl. It is replaced for each
     * bill and read again in that iteration's catch and finally blocks, so the instance carries
     * state between calls.
     */
    private RepeatCtrlLog repeatLog;
    
    /**
     * Returns the ids of the "repeatctrl" locks the check obtained; on a normal return they are
     * still held, because only failure paths release them. destBills must hold at least one bill,
     * since the first one gives the entity name.
     */
    public List<String> checkRepeat(DynamicObject[] destBills, String opKey, boolean isWorkFlow) throws InterruptedException {
    	logger.info("调用防重控制实现方法");
    	// Both flags are read before the check so they agree with the ones checkRepeatCtrl reads
    	// for its own save path.
    	boolean isAsyncValid = PayAccessHelper.isAsyncValid();
    	boolean isBlackList = PayAccessHelper.isInBlackList(destBills[0].getDynamicObjectType().getName());
    	List<String> requestIds = checkRepeatCtrl(destBills, opKey, true, isWorkFlow);
    	logger.info("调用防重控制结束");
    	// The flag is reused to mean "show results now", which is true only when asynchronous
    	// validation is off and the entity is black listed. In that case checkRepeatCtrl saved the
    	// exception records synchronously without throwing, so showRepeatResult reads them back
    	// and raises them.
    	isAsyncValid = !isAsyncValid && isBlackList;
    	if (isAsyncValid) {
    		logger.info("调用防重控制异步消息提示方法");
    		showRepeatResult(destBills, requestIds);
    	}
    	return requestIds;
    }

    /*
     * 防重控制
     * */
    private List<String> checkRepeatCtrl(DynamicObject[] bills, String opKey, boolean first, boolean isWorkFlow) throws InterruptedException {
    	// Checks every bill against its enabled check setting, records the outcome on pay access
    	// records and returns the lock ids held. The first flag lets a workflow call retry the
    	// lock request once.
    	List<String> requestIds = new ArrayList<>(10);
    	//1、获取支付记录
        Pair<Map<Long, List<DynamicObject>>, List<String>> pair = PayAccessHelper.getPayAccessRecordByDestBills(bills);
        Map<Long, List<DynamicObject>> payRecordsByDestId = pair.getLeft();
        // With no pay access records no lock is requested, and an empty list comes back.
        if (payRecordsByDestId.size() <= 0) {
            return requestIds;
        }
        
        //2、获取提单信息
        String destEntityNumber = bills[0].getDataEntityType().getName();
        boolean isAsyncValid = PayAccessHelper.isAsyncValid();
    	boolean isBlackList = PayAccessHelper.isInBlackList(destEntityNumber);
        
        //3、获取互斥锁
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(pair.getRight(), destEntityNumber, "repeatctrl");
        requestIds = request.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
        logger.info("申请到分布式锁:" + JSON.toJSONString(requestIds));

    	List<String> requestFailIds = request.entrySet().stream().filter(s -> s.getValue() == false).map(Map.Entry::getKey).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(requestFailIds)) {
        	// Only the first call of a workflow run waits 3 seconds, frees what it did get and
        	// tries once more with first set to false. A second failure, or any failure outside a
        	// workflow, ends in the business exception.
        	if (first && isWorkFlow) {
        		logger.info("重试防重获取不到锁ID：" + JSON.toJSONString(requestFailIds));
        		Thread.sleep(3000);
        		if (requestIds.size() > 0) {
        			MutexServiceHelper.batchRelease(requestIds, destEntityNumber, "repeatctrl");
        			logger.info("释放分布式锁:" + JSON.toJSONString(requestIds));
        		}
        		return checkRepeatCtrl(bills, opKey, false, isWorkFlow);
        	} else {
        		logger.info("防重获取不到锁ID：" + JSON.toJSONString(requestFailIds));
                throw new KDBizException(ResManager.loadKDString("获取不到防重互斥锁，请稍后处理。", "PayAccessRepeatCtrlServiceImpl_1", "tmc-fcs-mservice", new Object[0]));
        	}
        }
        
        //4、循环校验
        for (DynamicObject bill : bills) {
            long time = System.nanoTime();
            try {//记录日志
                // Each bill gets a fresh log, which is written in finally only if a check setting
                // was attached to it.
                repeatLog = createRepeatLog(bill);
                List<DynamicObject> payRecordList = payRecordsByDestId.get(bill.getLong("id"));
                // Bills without pay access records are skipped; finally still runs, but the log
                // has no setting, so nothing is written.
                if (payRecordList == null || payRecordList.size() <= 0) {
                    String message = ResManager.loadKDString("没有查到链路信息。", "PayAccessRepeatCtrlServiceImpl_0", "tmc-fcs-mservice", new Object[0]);
                    logger.info(message);
                    continue;
                }

                //1、获取付款设置-防重设置
                String srcEntityNumber = payRecordList.get(0).getString("srcentity");
                QFilter qFilter = new QFilter("ctrlentity", "=", destEntityNumber);
                boolean isCustom = NewWayEnum.CUSTOM.getValue().equals(payRecordList.get(0).getString("newway"));
                if (isCustom) {
                    qFilter.and("customsign", "=", srcEntityNumber);
                } else {
                    qFilter.and("srcentity", "=", srcEntityNumber);
                }
                qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());

                DynamicObject repeatSet = TmcDataServiceHelper.loadSingleFromCache("fcs_checkctrl", new QFilter[]{qFilter});
                if (EmptyUtil.isEmpty(repeatSet)) {//不存在防重设置
                    continue;
                }
                
                //4、防重设置符合执行防重逻辑
                logger.info("查到防重设置：" + repeatSet.getString("number"));
                Long srcBillPkId = payRecordList.get(0).getLong("srcbillpkid");
                setRepeatSetLog(repeatLog, repeatSet, srcEntityNumber, destEntityNumber, srcBillPkId, bill.getLong("id"));
                
                //解析重复控制与金额控制的校验单据状态
                List<String> opRepeatList = Arrays.stream(repeatSet.getString("repeatop").replaceFirst(",", "").split(",")).collect(Collectors.toList());
                List<String> opCtrlList = Arrays.stream(repeatSet.getString("ctrlamtop").replaceFirst(",", "").split(",")).collect(Collectors.toList());
                
                //重复校验
                List<DynamicObject> repeatPayRecrods = new ArrayList<>();
                // The duplicate check compares the source unique value field on the control
                // entity, or, when isbyrecord is set, the pay records that share a source bill.
                if (repeatSet.getBoolean("isrepeat") && opRepeatList.contains(opKey)) {
                    logger.info("调用重推校验逻辑");
                    //按支付链路判重
                    boolean isRepeatByRecord = repeatSet.getBoolean("isbyrecord");
                    //设置过滤条件
            		QFilter ctrlEntityFilter = getCtrlEntityFilter(repeatSet);
            		if (!isRepeatByRecord) {
            			repeatPayRecrods = checkRepeatCtrlBySingleField(bill, payRecordList, repeatSet, ctrlEntityFilter);//判断是否重复提交
            		} else {
            			repeatPayRecrods = checkRepeatCtrlByPayRecord(bill, payRecordList, repeatSet, ctrlEntityFilter);
            		}
                }
                
                //超额校验
                Boolean isMatchCtrlRule = Boolean.TRUE;
                if (repeatSet.getBoolean("isctrlamt") && opCtrlList.contains(opKey)) {
                	logger.info("调用超额校验逻辑");
                    boolean isLoad = repeatSet.getBoolean("isload");
                    if (isLoad) {
                        CtrlDataBuilder builder = new CtrlDataBuilder(bill, repeatSet);
                        isMatchCtrlRule = builder.isMatchCtrlRule();//判断是否超额提交
                    }
                }

                //记录提单的校验过程，支付链路更新
                if (isAsyncValid) {//异步更新支付链路业务成功
                    List<Long> recordIds = Collections.singletonList(payRecordList.get(0).getLong("id"));
                    updateRecordSuccess(recordIds);
                }

                String message = "";
            	Set<Long> repeatRecordIds = new HashSet<>();
            	Set<Long> ctrlAmtRecordIds = new HashSet<>();
                // A duplicate flags only the returned records, while an excess flags every pay
                // record of the bill. When both apply, the messages are joined by a full-width
                // semicolon, and the log result ends as EXCESS because it is set last.
                if (EmptyUtil.isNoEmpty(repeatPayRecrods)) {
            		message = repeatSet.getString("repeatmessage");
            		repeatLog.setCheckresult(RepeatCheckResultEnum.REPEAT.getValue());
            		repeatRecordIds = repeatPayRecrods.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            	}
            	
            	if (!isMatchCtrlRule) {
            		message += (EmptyUtil.isNoEmpty(message) ? "；" : "") + repeatSet.getString("ctrlmessage");
            		repeatLog.setCheckresult(RepeatCheckResultEnum.EXCESS.getValue());
            		ctrlAmtRecordIds = payRecordList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            	}

                //重复校验规则生成一个异常单，金额校验规则生成一个异常单（两个异常单要能区分开来）
                if (EmptyUtil.isNoEmpty(repeatRecordIds) || EmptyUtil.isNoEmpty(ctrlAmtRecordIds)) {
                    final Set<Long> finalRepeatRecordIds = repeatRecordIds;
                    final Set<Long> finalCtrlAmtRecordIds = ctrlAmtRecordIds;
                    final String finalMessage = message;
                        if (isAsyncValid) {//异步保存异常信息并抛出异常提示
                            ThreadPools.executeOnceIncludeRequestContext("saveException", () -> saveException(finalRepeatRecordIds, finalCtrlAmtRecordIds, finalMessage));
                            throw new KDBizException(TmcErrorCode.COMMON, new Object[]{message});
                        }else if (isBlackList) {//黑名单的单据同步保存异常信息
                        	saveException(repeatRecordIds, ctrlAmtRecordIds, message);
                        } else {//异步保存异常信息
                        	ThreadPools.executeOnceIncludeRequestContext("saveException", () -> saveException(finalRepeatRecordIds, finalCtrlAmtRecordIds, finalMessage));
                        }
                }
                
            } catch (Exception e) {
                String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
                repeatLog.setException(exceptionStr);
                if (e instanceof KDBizException) {//业务异常时先释放锁再抛出
                	if (requestIds.size() > 0) {
                    	MutexServiceHelper.batchRelease(requestIds, destEntityNumber, "repeatctrl");
            			logger.info("释放分布式锁:" + JSON.toJSONString(requestIds));
            		}
                	throw e;
                }
            } finally {
                // Dividing nanoseconds by 1000 twice gives whole milliseconds, e.g. 2,500,000 ns
                // becomes 2 ms.
                long costMs = (System.nanoTime() - time) / 1000 / 1000;
                repeatLog.setCostTime(costMs);
                if (EmptyUtil.isNoEmpty(repeatLog.getRepeatset())) {
                    payLogger.log(repeatLog);
                }
            }
        }
        
        return requestIds;
    }

    /**
     * 记录提单的校验过程
     */
    private void updateRecordSuccess(List<Long> recordIds) {
        // Publishes one message of type update_payaccess_record, with the record ids as a JSON
        // array, on the tmc/fcs.checkrepeat queue. Publish errors are only logged, so the check
        // goes on, and the publisher is closed in every case.
        MessagePublisher pub = null;
        try {
            pub = MQFactory.get().createSimplePublisher("tmc", "fcs.checkrepeat");//申请消息发布者
            Map<String, Object> msgParamMap = new HashMap<>();
            msgParamMap.put("type", "update_payaccess_record");
            msgParamMap.put("data", SerializationUtils.toJsonString(recordIds));
            pub.publish(msgParamMap);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            if (pub != null) {
                pub.close();
            }
        }
    }

    /**
     * Starts a log holding the bill id, the type "repeatctrl", the current epoch milliseconds and
     * the request trace id.
     */
    private RepeatCtrlLog createRepeatLog(DynamicObject destBill) {
        RepeatCtrlLog ctrlLog = new RepeatCtrlLog();
        ctrlLog.setDestBillId(destBill.getLong("id"));
        ctrlLog.setLogType("repeatctrl");
        ctrlLog.setTime(new Date().getTime());
        ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));
        return ctrlLog;
    }

    private void setRepeatSetLog(RepeatCtrlLog ctrlLog, DynamicObject repeatSet, String srcEntityNumber, String destEntityNumber, Long srcBillPkId, Long destBillPkId) {
        // Fills the setting and the source and destination fields only when the log belongs to the
        // given destination bill; in checkRepeatCtrl both come from the same bill.
        if (ctrlLog.getDestBillId().compareTo((destBillPkId)) == 0) {
            ctrlLog.setRepeatset(repeatSet.getLong("id"));
            ctrlLog.setSourceBillType(srcEntityNumber);
            ctrlLog.setDestBillType(destEntityNumber);
            ctrlLog.setSourceBillId(srcBillPkId);
        }
    }
    
    /**
     * Builds an IN filter whose values match the field's type: toString for a String property,
     * otherwise Long.parseLong of each value's text, so 1001 or "1001" both become 1001L.
     * Non-numeric text throws NumberFormatException.
     */
    private QFilter getFilterByDataType(String srcSingleField, Set<Object> srcId, String dataType) {
    	QFilter filter;
    	if ("String".equals(dataType)) {
    		filter = new QFilter(srcSingleField, QCP.in, srcId.stream().map(Object::toString).collect(Collectors.toList()));//字符串
    	} else {
    		filter = new QFilter(srcSingleField, QCP.in, srcId.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList()));//数值
    	}
        return filter;
    }
    
    /**
     * Turns the setting's filter_tag JSON into a FilterCondition and builds a QFilter against the
     * metadata of the setting's control entity; the result narrows which control bills count in
     * both duplicate checks.
     */
    private QFilter getCtrlEntityFilter(DynamicObject repeatSet) {
        String filter_tag = repeatSet.getString("filter_tag");
        FilterCondition filter = SerializationUtils.fromJsonString(filter_tag, FilterCondition.class);
        String ctrlentity = repeatSet.getDynamicObject("ctrlentity").getString("number");
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(ctrlentity);
        FilterBuilder fb = new FilterBuilder(dataType, filter, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }
    
    /**
     * 目标单有存源单唯一值字段校验逻辑
     */
	private List<DynamicObject> checkRepeatCtrlBySingleField(DynamicObject bill, List<DynamicObject> payRecordList, DynamicObject repeatSet, QFilter filter) {
		// Looks for other control entity rows that carry the same source unique value. dataType is
		// the simple name of the property's Java type and decides the filter form. The passed
		// filter is extended with and, so it is changed in place.
		logger.info("目标单有存源单唯一值字段校验逻辑");
		String srcBillIdField = repeatSet.getString("srcbillidfield");
		String ctrlEntity = repeatSet.getDynamicObject("ctrlentity").getString("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(ctrlEntity);
        String dataType = mainType.getAllFields().get(srcBillIdField).getPropertyType().getSimpleName();
        
        IDataEntityProperty property = mainType.findProperty(srcBillIdField);
        // For a header field there is one value, taken from this bill. A row counts as a duplicate
        // when its id differs from this bill and its value is neither "0" nor a single space; on a
        // duplicate every pay record of the bill is returned.
        if (!(property.getParent() instanceof EntryType)) {
        	Long billId= bill.getLong("id");
            Set<Object> srcBillIds = new HashSet<>(4);
            srcBillIds.add(bill.get(srcBillIdField));
            QFilter qFilter = filter != null ? filter : QFilter.of("1 = 1");// 没有过滤条件时不做额外限制
            qFilter.and(getFilterByDataType(srcBillIdField, srcBillIds, dataType));
    		DynamicObjectCollection bills = QueryServiceHelper.query(ctrlEntity, srcBillIdField + ",id", qFilter.toArray());
    		logger.info("查询到的单据：" + SerializationUtils.toJsonString(bills));
            boolean isRepeat = bills.stream().anyMatch(v -> !billId.equals(v.getLong("id")) && !"0".equals(v.getString(srcBillIdField)) && !" ".equals(v.getString(srcBillIdField)));
            logger.info("是否重复：" + isRepeat);
            if (isRepeat) {
            	return payRecordList;
            }
            
        } else {
        	// For an entry field, each entry id of this bill is mapped to its source value.
        	// Collectors.toMap throws a NullPointerException if an entry's value is null.
        	String entryName = property.getParent().getName();
        	String destEntryId = entryName + ".id";
        	String srcEntryIdField = entryName + "." + srcBillIdField;
        	DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
        	Map<Long, Object> entryMap = entrys.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r.get(srcBillIdField)));
        	Set<Object> srcBillIds = new HashSet<>(entryMap.values());
        	QFilter qFilter = filter != null ? filter : QFilter.of("1 = 1");// 没有过滤条件时不做额外限制
			qFilter.and(getFilterByDataType(srcEntryIdField, srcBillIds, dataType));
			DynamicObjectCollection bills = QueryServiceHelper.query(ctrlEntity, destEntryId + "," + srcEntryIdField, qFilter.toArray());
			logger.info("查询到的单据：" + SerializationUtils.toJsonString(bills));
			// Rows whose entry id belongs to this bill are ignored, so a bill never matches
			// itself.
			List<DynamicObject> findData = bills.stream().filter(v -> !entryMap.containsKey(v.getLong(destEntryId)) && !"0".equals(v.getString(srcEntryIdField)) && !" ".equals(v.getString(srcEntryIdField))).collect(Collectors.toList());
			boolean isRepeat = findData.size() > 0;
			logger.info("是否重复：" + isRepeat);
			if (isRepeat) {
            	// Returns the pay records whose destbillid is one of this bill's entry ids; if
            	// none match, all pay records are returned so the duplicate is still flagged.
            	List<DynamicObject> repeatPayRecrods = payRecordList.stream().filter(r -> entryMap.containsKey(r.getLong("destbillid"))).collect(Collectors.toList());
            	if (repeatPayRecrods.size() > 0) {
            		return repeatPayRecrods;
            	} else {
            		return payRecordList;
            	}
            }
        }
        
		// No duplicate gives an empty list.
		return new ArrayList<>(10);
	}
	
	/**
     * 支付链路判重逻辑
     */
	private List<DynamicObject> checkRepeatCtrlByPayRecord(DynamicObject destBill, List<DynamicObject> payRecordList, DynamicObject repeatSet, QFilter filter) {
        // Treats a bill as a duplicate when another destination id from the same source bill still
        // exists in the control entity under the setting's filter. destidprop of the first record
        // chooses header or entry mode; any other value returns an empty list.
        logger.info("通过支付链路判重逻辑");
        DynamicObject firstPayRecord = payRecordList.get(0);
        String destIdProp = firstPayRecord.getString("destidprop");
        String ctrlEntity = repeatSet.getDynamicObject("ctrlentity").getString("number");
        List<DynamicObject> repeatPayRecrods = new ArrayList<>();

        // Example: source bill 5 was pushed to destination bills 10 and 11. Checking 11 gives
        // destIdList [10], and if bill 10 passes the filter, the first record is returned as a
        // duplicate.
        if ("head".equals(destIdProp)) {
        	Long thisBillId = firstPayRecord.getLong("destbillid");
        	Long srcBillId = firstPayRecord.getLong("srcbillid");
        	Map<Object, DynamicObject> payRecordsBySrcBillId = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "id,destbillid", new QFilter[]{new QFilter("srcbillid", QCP.equals, srcBillId)});
        	List<Long> destIdList = new ArrayList<>();
        	payRecordsBySrcBillId.forEach((key, record) -> {
        		Long id = record.getLong("destbillid");
        		if (!id.equals(thisBillId)) {
        			destIdList.add(id);
        		}
        	});
        	// A source bill that was pushed only to this bill cannot be repeated.
        	if (EmptyUtil.isEmpty(destIdList)) {
        		return repeatPayRecrods;
        	}
        	
        	QFilter qFilter = new QFilter("id", QCP.in, destIdList);
        	if (EmptyUtil.isNoEmpty(filter)) {
        		qFilter.and(filter);
        	}
        	boolean isRepeat = TmcDataServiceHelper.exists(ctrlEntity, qFilter.toArray());
        	logger.info("是否重复：" + isRepeat);
			if (isRepeat) {
				repeatPayRecrods.add(firstPayRecord);
            }
        	
        } else if ("entry".equals(destIdProp)) {
            // In entry mode destbillid holds the entry id, so each pay record is checked on its
            // own against the entry id field of the control entity. Only records with an existing
            // sibling are returned.
            String destEntryId = firstPayRecord.getString("destentryprop") + ".id";
            for (DynamicObject payRecord : payRecordList) {
            	Long thisEntryId = payRecord.getLong("destbillid");
            	Long srcBillId = payRecord.getLong("srcbillid");
            	Map<Object, DynamicObject> payRecordsBySrcBillId = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "id,destbillid", new QFilter[]{new QFilter("srcbillid", QCP.equals, srcBillId)});
            	List<Long> destIdList = new ArrayList<>();
            	payRecordsBySrcBillId.forEach((key, record) -> {
            		Long id = record.getLong("destbillid");
            		if (!id.equals(thisEntryId)) {
            			destIdList.add(id);
            		}
            	});
            	if (EmptyUtil.isEmpty(destIdList)) {
            		continue;
            	}
            	
            	QFilter qFilter = new QFilter(destEntryId, QCP.in, destIdList);
            	if (EmptyUtil.isNoEmpty(filter)) {
            		qFilter.and(filter);
            	}
				boolean isRepeat = TmcDataServiceHelper.exists(ctrlEntity, qFilter.toArray());
				logger.info("是否重复：" + isRepeat);
				if (isRepeat) {
					repeatPayRecrods.add(payRecord);
	            }
			}
        }
        
		return repeatPayRecrods;
    }
    
    /**
     * Loads the records in the union of both id sets and sets the repeat and excess flags to "1"
     * for the ids in each set. It then prepends the new message to any existing error message with
     * "; " and saves them all.
     */
    private void saveException(Set<Long> repeatRecordIds, Set<Long> ctrlAmtRecordIds, String message) {
    	Set<Long> ids = new HashSet<>();
    	ids.addAll(repeatRecordIds);
    	ids.addAll(ctrlAmtRecordIds);
    	DynamicObject[] payRecrods = TmcDataServiceHelper.load("fcs_payaccess_record", "isrepeatresult,isexcessresult,errormessage,success", new QFilter[]{new QFilter("id", QCP.in, ids)});
    	for (DynamicObject one : payRecrods) {
    		if (repeatRecordIds.contains(one.getLong("id"))) {
    			one.set("isrepeatresult", "1");//重复校验结果
    		}
    		if (ctrlAmtRecordIds.contains(one.getLong("id"))) {
    			one.set("isexcessresult", "1");//超额校验结果
    		}
    		String initMessage = one.getString("errormessage");
    		if (EmptyUtil.isEmpty(initMessage)) {
    			one.set("errormessage", message);
    		} else {
    			one.set("errormessage", message + "; " + initMessage);
    		}
    	}
    	SaveServiceHelper.save(payRecrods);
    }
    
    /**
     * Called from checkRepeat only when async validation is off and the entity is black listed,
     * after checkRepeatCtrl has saved the results. It collects the full link ids of the bills' pay
     * records and looks for flagged records among them.
     */
    private void showRepeatResult(DynamicObject[] destBill, List<String> requestIds) {
        Set ids = Arrays.stream(destBill).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        QFilter filter = new QFilter("destbillpkid", "in", ids);
        Map<Object, DynamicObject> records = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "fulllinkid,errormessage", filter.toArray());
        Set<String> fullLinkIds = records.values().stream().map(v -> v.getString("fulllinkid")).collect(Collectors.toSet());
        // Each fulllinkid may hold several comma-separated ids, and joining and splitting flattens
        // them: {"5,6","7"} gives "5,6,7" and then the Longs 5, 6 and 7.
        List fullLinkLongIds = Arrays.asList((Long[]) ConvertUtils.convert(String.join(",", fullLinkIds).split(","), Long.class));
        filter = new QFilter("destbillpkid", "in", fullLinkLongIds);
        QFilter filterR = new QFilter("isrepeatresult", "=", true);
        filterR = filterR.or(new QFilter("isexcessresult", "=", true));//防重  超额
        filter.and(filterR);
        Map<Object, DynamicObject> fullLinkRecords = TmcDataServiceHelper.loadFromCache("fcs_payaccess_record", "id,fulllinkid,errormessage,success", filter.toArray());
        // When a flagged record exists, the messages are joined by newlines, the records are
        // marked successful by message, the locks are freed and the business exception is thrown.
        // Otherwise the method returns, and the caller keeps the locks.
        if (fullLinkRecords.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (DynamicObject record : fullLinkRecords.values()) {
                String message = record.getString("errormessage");
                if (builder.length() > 0) {
                    builder.append("\n").append(message);
                } else {
                    builder.append(message);
                }
            }
            List<Long> recordIds = fullLinkRecords.values().stream().map(s -> s.getLong("id")).collect(Collectors.toList());
            updateRecordSuccess(recordIds);//防重和金额校验完之后修改链路业务状态
            
            if(requestIds != null && requestIds.size() > 0) {
            	String destEntityNumber = destBill[0].getDataEntityType().getName();
            	MutexServiceHelper.batchRelease(requestIds, destEntityNumber, "repeatctrl");
    			logger.info("异步释放分布式锁:" + JSON.toJSONString(requestIds));
    		}
            throw new KDBizException(TmcErrorCode.COMMON, new Object[]{builder.toString()});
        }
    }
}
