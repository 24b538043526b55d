/*
 * Decides, for each destination bill, whether creating it is allowed under payment-access
 * registrations, and returns per bill a result whose check value is a PayAccessCheckEnum value
 * (PASS or NO_REPEAT) or a localized rejection message. The batch method resolves link info for
 * all bills once, then sends each bill through the single-bill check. That check takes a pushed
 * path (checkCanPush) or a code-created path (noBotpCreateBill), ending in queryPayAccessData or
 * customSignCreateBill and then queryCheckCtrl. The accessLog field is shared state: the
 * single-bill check replaces it, and the helpers write rejection messages into it.
 */
package kd.tmc.fcs.mservice.payaccess;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.PayAccessCheckEnum;
import kd.tmc.fcs.common.helper.PayAccessHelper;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

public class PayAccessCheckServiceImpl {

    private static final Log logger = LogFactory.getLog(PayAccessCheckServiceImpl.class);

    /**
     * Per-check log record. It is replaced at the start of each single-bill check and read by the
     * private helpers, so they depend on that method having set it first. The finally block saves
     * it only when a message or exception was stored.
     */
    private RepeatCtrlLog accessLog;

    /**
     * 多条校验支付准入
     * @param bills 单据
     * @param variables  变量
     * @param isFullNodeCtrl 是否全链路
     * @param isBlackList 是否单节点黑名单
     * @return
     */
    public Map<Object, String> checkPayAccess(DynamicObject[] bills, Map<String, String> variables, boolean isFullNodeCtrl, boolean isBlackList) {
        Map<Object, String> result = new HashMap<>();
        // Keyed by bill primary key. Each entry must exist and hold an "isBotp" flag, and it may
        // hold an "lkinfo" map with "srcEntityNumber".
        Map<Object, Object> botpMaps = PayAccessHelper.getBotpInfos(bills);
        Map<String,String> srcEntityResults = new HashMap<>(); //按源单实体去重，相同源单实体复用校验结果
        for (DynamicObject bill : bills) {
            Object id = bill.getPkValue();
            Map<String, Object> botpMap = (Map<String, Object>) botpMaps.get(id);
            Map<String, Object> lKInfo = (Map<String, Object> )botpMap.get("lkinfo");
            if(lKInfo !=null){
                String srcEntity = (String)lKInfo.get("srcEntityNumber");
                // A hit copies the earlier result string without any query. For example, if bills
                // A and B were both pushed from the same source entity, A is checked and B reuses
                // A's answer. The stored value can also come from a code-created bill, keyed by
                // whatever source entity that check set.
                if(srcEntity != null && srcEntityResults.containsKey(srcEntity)){
                    PayAccessCheckResult checkResult = new PayAccessCheckResult(srcEntity,srcEntityResults.get(srcEntity));
                    result.put(bill.getPkValue(),JSON.toJSONString(checkResult));
                    continue;
                }
            }
            // After a full check, the result is remembered under its source entity, which may be
            // null. A null key is never looked up, because of the null check above.
            PayAccessCheckResult checkResult = checkPayAccess(bill, botpMap,variables, isFullNodeCtrl, isBlackList);
            result.put(bill.getPkValue(),JSON.toJSONString(checkResult));
            srcEntityResults.put(checkResult.getSrcEntity(),checkResult.getCheckResult());
        }
        return result;
    }

    /**
     * 单个校验支付准入
     * @param bill 单据
     * @param botpMap 关系解析
     * @param variables 变量
     * @param isFullNodeCtrl 是否全链路
     * @param isBlackList 是否黑名单
     * @return
     */
    public PayAccessCheckResult checkPayAccess(DynamicObject bill, Map<String, Object> botpMap, Map<String, String> variables, boolean isFullNodeCtrl, boolean isBlackList) {
        long time = System.nanoTime();
        // Replaces the shared log, so anything recorded for an earlier bill is not carried into
        // this one.
        accessLog = createRepeatLog(bill, "payaccess");
        PayAccessCheckResult result = new PayAccessCheckResult();
        try {
            result.setDestEntity(bill.getDynamicObjectType().getName());
            boolean isBotp = (boolean) botpMap.get("isBotp");
            logger.info("variables:{" + variables.keySet() + "->" + variables.values() + "}");
            if (!isBotp) {
                // Bills marked by an import or open-API variable skip payment access, returning
                // NO_REPEAT before any registration lookup.
                if (variables.containsKey("importtag_of_datasource") || variables.containsKey("importtype") || variables.containsKey("openApiNew")) {
                    result.setCheckResult(PayAccessCheckEnum.NO_REPEAT.getValue());
                    return result;
                }
                // The parameter is a semicolon-separated list. For "a;b", any variable key
                // containing "a" or "b" ends the check with NO_REPEAT.
                String newParam = PayAccessHelper.getPayaccessNewParam();
                String[] split = newParam.split(";");
                for (String setKey : variables.keySet()) {
                    for (String s : split) {
                        if (setKey.contains(s)) {
                            result.setCheckResult(PayAccessCheckEnum.NO_REPEAT.getValue());
                            return result;
                        }
                    }
                }
            }
            if (isBotp) {
                // The source entity is taken from the link info, so the batch method can reuse
                // this result for later bills from the same source.
                result.setSrcEntity((String) ((Map<String, Object>) botpMap.get("lkinfo")).get("srcEntityNumber"));
                result.setCheckResult(checkCanPush(botpMap,bill, isFullNodeCtrl, isBlackList));
            } else {
                result.setCheckResult(noBotpCreateBill(result, bill, variables,isFullNodeCtrl,isBlackList));
            }
        } catch (Exception e) {
            // The stack trace is stored in the log before any rethrow. The finally block therefore
            // saves a log for every exception, including rethrown ones.
            String exceptionStr = ExceptionUtils.getExceptionStackTraceMessage(e);
            accessLog.setException(exceptionStr);
            /*
             * 业务异常需要提示，其他异常不拦截单据
             */
            if (e instanceof KDBizException) {
                throw e;
            }
            // A non-business failure returns PASS, so the bill is not blocked.
            result.setCheckResult(PayAccessCheckEnum.PASS.getValue());
            return result;
        } finally {
            // Logs are written only for rejections and exceptions; a plain pass or NO_REPEAT
            // leaves the message empty and writes nothing.
            if (EmptyUtil.isNoEmpty(accessLog.getException())) {
                saveLog(accessLog, time);
            }
        }
        return result;
    }

    /**
     * 下推接口，判断下推入口（构建源单数据）是否需要下推校验准入
     * @param botpMap
     * @param bill
     * @param isFullNodeCtrl
     * @param isBlackList
     * @return
     */
    private String checkCanPush(Map<String, Object> botpMap, DynamicObject bill, boolean isFullNodeCtrl, boolean isBlackList) {
        Map<String, Object> linkMaps = (Map<String, Object>) botpMap.get("lkinfo");
        if (linkMaps != null && !linkMaps.isEmpty()) {
            String srcEntity = (String) linkMaps.get("srcEntityNumber");
            // "1" selects registrations marked as push-created. The code-created path passes "0"
            // for the same field.
            return queryPayAccessData(bill, srcEntity, "1", isFullNodeCtrl, isBlackList);
        }
        return PayAccessCheckEnum.NO_REPEAT.getValue();
    }

    /**
     * 代码新增单据，判断是否需要准入
     * @param result
     * @param bill
     * @param variables
     * @param isFullNodeCtrl
     * @param isBlackList
     * @return
     */
    private String noBotpCreateBill(PayAccessCheckResult result, DynamicObject bill, Map<String, String> variables, boolean isFullNodeCtrl, boolean isBlackList) {
        String checkResult;
        // A "customsign" variable routes the bill to matching by custom sign instead of by source
        // entity number.
        if (variables.containsKey("customsign")) {
            checkResult = customSignCreateBill(result,bill, variables, isFullNodeCtrl, isBlackList);
        } else {
            checkResult = codeCreateBill(result,bill, variables, isFullNodeCtrl, isBlackList);
        }
        return checkResult;
    }

    /**
     * 代码生单逻辑处理
     * @param result 结果
     * @param bill 单据
     * @param variables 变量
     * @param isFullNodeCtrl 是否全链路
     * @param isBlackList 是否黑名单
     * @return
     */
    private String codeCreateBill(PayAccessCheckResult result, DynamicObject bill, Map<String, String> variables, boolean isFullNodeCtrl, boolean isBlackList) {
        if (!variables.containsKey("srcEntityNumber")) {//代码新增
            boolean isInBlackList = PayAccessHelper.isInBlackList(bill.getDynamicObjectType().getName());
            Map<Object, DynamicObject> payAccessData = getPayAccessData(bill);
            if (isInBlackList && !payAccessData.isEmpty()) { //在黑名单内，又有支付准入，查下是否有源关联，
                // Only the link field from the first registration the map's iterator returns is
                // checked.
                String destLkPkField = payAccessData.values().iterator().next().getString("destlkpkfield");
                if (destLkPkField != null && bill.getDynamicObjectType().getProperties().containsKey(destLkPkField)) {
                    Object destField = bill.get(destLkPkField);
                    if (EmptyUtil.isNoEmpty(destField)) {
                        // With the link field filled, an existing access record for this bill id
                        // lets it through as NO_REPEAT. Otherwise it is rejected for lacking a
                        // source entity.
                        DynamicObject record = PayAccessHelper.getPayAccessRecord(bill.getLong("id"));
                        if (EmptyUtil.isNoEmpty(record)) {
                            return PayAccessCheckEnum.NO_REPEAT.getValue();
                        }
                        String message = ResManager.loadKDString("未传入源单实体，不允许生成下游单据。", "PayaccessCheckService_2", "tmc-fcs-service", new Object[0]);
                        accessLog.setException(message);
                        logger.info("message====" + message);
                        return message;
                    }
                }
            }
            // Whether the bill is already stored decides the second blacklist rule: stored bills,
            // and bills not in the blacklist, get NO_REPEAT.
            boolean exists = TmcDataServiceHelper.exists(bill.getPkValue(), bill.getDynamicObjectType().getName());
            if (!exists&&isInBlackList) { //单据未保存，在黑名单内，不允许生成
                boolean isApiPass = PayAccessHelper.isApiPass();
                if (isApiPass) {//是否放行本次
                    return PayAccessCheckEnum.NO_REPEAT.getValue();
                }
                DynamicObject destEntity = PayAccessHelper.getMainEntityInfo(bill.getDynamicObjectType().getName());
                // The message names the destination entity by its display name, so
                // getMainEntityInfo must return a record for this entity type.
                String message = ResManager.loadKDString("生成【%s】需要进行支付准入注册，未进行支付准入注册时，不允许生成资金业务单据。", "PayaccessCheckService_5", "tmc-fcs-service", new Object[]{destEntity.getString("name")});
                accessLog.setException(message);
                logger.info("message====" + message);
                return message;
            }
            return PayAccessCheckEnum.NO_REPEAT.getValue();//单据已保存或不在黑名单内
        }
        String srcEntityNumber = variables.get("srcEntityNumber");//源单实体code
        result.setSrcEntity(srcEntityNumber);
        // When the caller supplies a source entity, code-created bills are matched with the
        // code-created flag "0" and otherwise follow the same lookup as pushed bills.
        return queryPayAccessData(bill, srcEntityNumber, "0", isFullNodeCtrl, isBlackList);
    }

    /**
     * 处理逻辑
     * @param bill 单据
     * @param entityNumber 源单实体
     * @param isBotpAdd 是否上层推下的
     * @param isFullNodeCtrl 是否是全链路
     * @param isBlackList 是否是黑名单
     * @return
     */
    private String queryPayAccessData(DynamicObject bill, String entityNumber, String isBotpAdd, boolean isFullNodeCtrl, boolean isBlackList) {
        // The source entity is recorded before the lookup. It is only persisted if a message or
        // exception is also recorded.
        saveBillTypeLog(accessLog, entityNumber);
        QFilter filter = new QFilter("srcentity.number", "=", entityNumber);
        String destNumber = bill.getDynamicObjectType().getName();
        filter.and("destentity.number", "=", destNumber);
        filter.and("isbotpadd", "=", isBotpAdd);
        filter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        logger.info("filter====" + filter);
        // All four conditions must match: source code, destination code, creation mode and enabled
        // status. Only id and name are loaded.
        DynamicObject payAccess = TmcDataServiceHelper.loadSingleFromCache("fcs_payaccess", "id,name", filter.toArray());
        if (EmptyUtil.isEmpty(payAccess)) { //无支付准入
            if (!isFullNodeCtrl && !isBlackList) {
                //非全链路且不在黑名单内
                logger.info("支付节点，目标单不在黑名单内,不走保存链路逻辑。");
                return PayAccessCheckEnum.NO_REPEAT.getValue();
            }

            //获取提示语准备数据
            String message;
            // The full-chain flag chooses the wording. The blacklist flag alone leads to the
            // payment-node message.
            if(!isFullNodeCtrl){
                //支付节点
                message = ResManager.loadKDString("【%1$s -> %2$s】支付节点需要进行支付准入注册，未进行支付准入注册时，不允许生成资金业务单据。", "PayaccessCheckService_0", "tmc-fcs-service", new Object[]{});
            } else {
                //全链路
                message = ResManager.loadKDString("【%1$s -> %2$s】全链路需要进行支付准入注册，未进行支付准入注册时，不允许生成资金业务单据。", "PayaccessCheckService_3", "tmc-fcs-service", new Object[]{});
            }

            // If an entity record is missing, its code stands in for its name. For example, an
            // unknown source "xx_bill" yields "【xx_bill -> <destination name>】…".
            DynamicObject srcEntity = PayAccessHelper.getMainEntityInfo(entityNumber);
            DynamicObject destEntity = PayAccessHelper.getMainEntityInfo(destNumber);
            //【源单实体 -> 目标单】全链路需要进行支付准入注册，未进行支付准入注册时，不允许生成资金业务单据。
            message = String.format(message, EmptyUtil.isEmpty(srcEntity) ? entityNumber : srcEntity.getString("name"),
                    EmptyUtil.isEmpty(destEntity) ? destNumber : destEntity.getString("name"));
            logger.info("message====" + message);
            accessLog.setException(message);
            return message;
        }
        // A matching registration still has to pass the whitelist or check-control test.
        return queryCheckCtrl(payAccess.getPkValue(), payAccess.getString("name"));
    }

    /**
     * 查询目标单的代码新增支付准入数据
     * @param bill
     * @return
     */
    private Map<Object, DynamicObject> getPayAccessData(DynamicObject bill) {
        // Unlike queryPayAccessData, this ignores the source entity and excludes custom-entity
        // registrations, returning every enabled code-created registration for the destination
        // type.
        QFilter filter = new QFilter("destentity.number", "=", bill.getDynamicObjectType().getName());
        filter.and("isbotpadd", "=", "0");
        filter.and("iscustomentity", "=", "0");
        filter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        return TmcDataServiceHelper.loadFromCache("fcs_payaccess", filter.toArray());
    }

    /**
     * 校验支付准入是否绑定防重服务
     * @param pkValue
     * @param name
     * @return
     */
    private String queryCheckCtrl(Object pkValue, String name) {
        // A whitelisted registration returns PASS without checking for a bound control.
        boolean isWhiteList = PayAccessHelper.isInWhiteList(pkValue);
        if (isWhiteList) {//白名单跳过校验
            return PayAccessCheckEnum.PASS.getValue();
        }
        QFilter qFilter = new QFilter("payaccess", "=", pkValue);
        qFilter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        // At least one enabled check-control row must reference this registration. Without one,
        // the registration name is put in the rejection message.
        boolean hasCheckCtrl = TmcDataServiceHelper.exists("fcs_checkctrl", qFilter.toArray());
        if (!hasCheckCtrl) {
            String message = ResManager.loadKDString("【%s】支付准入必须绑定防重服务，请检查。", "PayaccessCheckService_4", "tmc-fcs-service", new Object[]{name});
            accessLog.setException(message);
            logger.info("message====" + message);
            return message;
        }
        return PayAccessCheckEnum.PASS.getValue();
    }

    /**
     * 自定义实体 生单逻辑，判断是否需要准入
     * @param bill 目标单据
     * @param result 结果
     * @param variables 变量
     * @param isFullNodeCtrl 是否全链路
     * @param isBlackList 是否黑名单
     * @return
     */
    private String customSignCreateBill(PayAccessCheckResult result, DynamicObject bill, Map<String, String> variables, boolean isFullNodeCtrl, boolean isBlackList) {
        String customSign = variables.get("customsign");
        result.setSrcEntity(customSign);
        // This filter has no creation-mode condition, so push and code registrations with the same
        // custom sign and destination can both match.
        QFilter filter = new QFilter("customsign", "=", customSign);
        filter.and("destentity.number", "=", bill.getDynamicObjectType().getName());
        filter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObject payAccess = TmcDataServiceHelper.loadSingleFromCache("fcs_payaccess", "id,number", filter.toArray());
        // With no match, the bill gets NO_REPEAT unless full-chain or blacklist control applies.
        // In that case it gets a mismatch message that, unlike the entity path, names neither
        // entity.
        if (EmptyUtil.isEmpty(payAccess)) {
            if (!isFullNodeCtrl && !isBlackList) {
                //非全链路且不在黑名单内
                logger.info("支付节点，目标单不在黑名单内,不走保存链路逻辑。");
                return PayAccessCheckEnum.NO_REPEAT.getValue();
            }
            String message = ResManager.loadKDString("支付准入中自定义实体不匹配，不允许下推操作。", "PayaccessCheckService_1", "tmc-fcs-service", new Object[]{});
            accessLog.setException(message);
            logger.info("message====" + message);
            return message;
        }
        // Here the registration's number, not its name, fills the message in queryCheckCtrl.
        return queryCheckCtrl(payAccess.getPkValue(), payAccess.getString("number"));
    }

    /**
     * 创建日志对象并赋值
     * @param destBill
     * @param logType
     * @return
     */
    private RepeatCtrlLog createRepeatLog(DynamicObject destBill, String logType) {
        RepeatCtrlLog ctrlLog = new RepeatCtrlLog();
        ctrlLog.setDestBillId(destBill.getLong("id"));
        ctrlLog.setDestBillType(destBill.getDynamicObjectType().getName());
        ctrlLog.setLogType(logType);
        // Wall-clock milliseconds mark when the check began. Cost is measured separately from the
        // nanoTime value passed to saveLog.
        ctrlLog.setTime(new Date().getTime());
        ctrlLog.setTraceId(String.valueOf(RequestContext.get().getTraceId()));
        return ctrlLog;
    }

    /**
     * 保存日志
     * @param ctrlLog 日志
     * @param time 执行时间
     */
    private void saveLog(RepeatCtrlLog ctrlLog, Long time) {
        PayLogger payLogger = PayLogger.create(PayAccessRepeatCtrlServiceImpl.class);
        // The elapsed nanoseconds are divided twice by 1000 with integer division. For example,
        // 2,500,000 ns gives 2 ms, and any check under 1 ms records 0.
        long costMs = (System.nanoTime() - time) / 1000 / 1000;
        ctrlLog.setCostTime(costMs);
        payLogger.log(ctrlLog);
    }

    /**
     * 保存日志源单实体
     * @param ctrlLog
     * @param srcEntityNumber
     */
    private void saveBillTypeLog(RepeatCtrlLog ctrlLog, String srcEntityNumber) {
        ctrlLog.setSourceBillType(srcEntityNumber);

    }
}
