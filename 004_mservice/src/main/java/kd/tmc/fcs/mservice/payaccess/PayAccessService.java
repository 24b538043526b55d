/*
 * Service entry points for payment access. Checking delegates to PayAccessCheckServiceImpl, while
 * deletion and saving each run in a new transaction that is marked for rollback and rethrown on
 * any exception. Saving first records link rows through PayAccessModifyServiceImpl. Then, if a
 * control node is configured, it runs the repeat check either by publishing the bills to a message
 * queue or synchronously. Both steps share one transaction, so a failed check also discards the
 * saved records.
 */
package kd.tmc.fcs.mservice.payaccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fcs.common.helper.PayAccessHelper;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

public class PayAccessService {
	private static final Log logger = LogFactory.getLog(PayAccessService.class);
    public Map<Object, String> checkPayAccess(DynamicObject[] bills, Map<String, String> variables, boolean isFullNodeCtrl,
                                              boolean isBlackList) {
		logger.info("调用支付准入检查方法");
        Map<Object, String> result = (new PayAccessCheckServiceImpl())
                .checkPayAccess(bills, variables, isFullNodeCtrl, isBlackList);
		logger.info("调用支付准入检查结束");
        return result;
    }

    public void deletePayAccess(Set<Object> idSet) {
        // A new transaction keeps the deletion separate from any transaction the caller holds.
        try (TXHandle tx = TX.requiresNew()) {
        	try {
				logger.info("调用支付准入删除链路数据方法");
        		new PayAccessModifyServiceImpl().deletePayAccess(idSet);
				logger.info("调用支付准入删除链路数据结束");
        	} catch (Exception e) {
        		tx.markRollback();
        		throw e;
        	}
        }
    }

    /**
     * Returns the request ids from a synchronous repeat check, or an empty list when no control
     * node exists or the bills were published. bills must be non-empty, since the first bill's
     * type is read.
     */
    public List<String> savePayAccessAndCheckRepeat(DynamicObject[] bills, String opKey, Map<String, String> variables) throws InterruptedException {
    	List<String> requestIds = new ArrayList<>(10);
        try (TXHandle tx = TX.requiresNew()) {
        	try {
        		logger.info("检查结果：" + variables.get("checkResult"));
        		// 保存准入上下游数据
				logger.info("调用支付准入保存链路数据方法");
        		new PayAccessModifyServiceImpl().savePayAccess(bills, variables);
				logger.info("调用支付准入保存链路数据结束");
        		
        		// 查询控制节点
                DynamicObjectType destType = bills[0].getDynamicObjectType();
            	DynamicObject ctrlNode = PayAccessHelper.getPayAccessNode();
        		// 检查唯一性
        		if (ctrlNode != null) {
        			boolean isWorkFlow = variables.containsKey("WF") || variables.containsKey("wf");
        			boolean isFullNodeCtrl = PayAccessHelper.isFullNodeCtrl();
        			boolean isAsync = PayAccessHelper.isAsync();
        			boolean isBlackList = PayAccessHelper.isInBlackList(destType.getName());
        			// 判断是否需要异步检查唯一性
        			if (isFullNodeCtrl && !isAsync && !isBlackList) {
						logger.info("异步调用防重服务");
        				Map<String, Object> paramMap = new HashMap<String, Object>();
        				paramMap.put("opKey", opKey);
        				paramMap.put("billEntity", destType);
        				paramMap.put("isWorkFlow", isWorkFlow);
        				// The bills are serialized together with their type, so the receiver can
        				// rebuild them.
        				paramMap.put("data", DynamicObjectSerializeUtil.serialize(bills, destType));
        				MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc","fcs.checkrepeat");
        				try {
        					pub.publish(paramMap);
        				} finally {
        					// The publisher is closed even if publishing fails.
        					pub.close();
        				}
        			} else {
						logger.info("同步步调用防重服务");
        				PayAccessRepeatCtrlServiceImpl service = new PayAccessRepeatCtrlServiceImpl();
        				requestIds = service.checkRepeat(bills, opKey, isWorkFlow);
        			}
        		}
        	} catch (Exception e) {
				logger.error(e);
        		tx.markRollback();
        		throw e;
        	}
        }
        return requestIds;
    }
}
