/*
 * Consumes messages of the repeat-check queue; each message is a map whose type picks one of two
 * paths. One path marks pay-access records as successful. The other deserializes bills, runs the
 * repeat check on them and releases the mutex locks that the check returns. Every message is
 * acknowledged, whether it succeeded or failed.
 */
package kd.tmc.fcs.mservice.repeat;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description: 防重队列（fcs.checkrepeat）消费者：全链路防重检查、更新支付链路业务状态
 */
public class PayAccessRepeatCtrlConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(PayAccessRepeatCtrlConsumer.class);

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            // A message that is not a map fails this cast, and the catch below logs the error.
            Map<String, Object> paramMap = (Map<String, Object>) message;
            if ("update_payaccess_record".equals(paramMap.get("type"))) {
                updateRecordSuccess((String) paramMap.get("data"));
            } else {
                checkRepeat(paramMap);
            }
        } catch (Exception e) {
            // 消费失败只记日志，不抛给消息发布方
            logger.error(e);
        } finally {
            // Because the ack sits in finally, a failed message is acknowledged like a good one,
            // and its failure shows only in the log.
            acker.ack(messageId);
        }
    }

    /**
     * 防重检查，检查后释放申请到的防重互斥锁
     */
    private void checkRepeat(Map<String, Object> paramMap) throws InterruptedException {
        logger.info("消费防重检查消息");
        DynamicObjectType billEntity = (DynamicObjectType) paramMap.get("billEntity");
        Object[] data = DynamicObjectSerializeUtil.deserialize((String) paramMap.get("data"), billEntity);
        // Copies the deserialized Object array into a DynamicObject array of the same length, so
        // the check can accept it.
        DynamicObject[] bills = Arrays.copyOf(data, data.length, DynamicObject[].class);
        List<String> requestIds = new PayAccessRepeatCtrlServiceImpl().checkRepeat(bills, (String) paramMap.get("opKey"), (Boolean) paramMap.get("isWorkFlow"));
        // Releases locks only when the check returned request ids, passing the bill entity name
        // and repeatctrl.
        if (requestIds.size() > 0) {
            MutexServiceHelper.batchRelease(requestIds, billEntity.getName(), "repeatctrl");
            logger.info("释放分布式锁:" + JSON.toJSONString(requestIds));
        }
    }

    /**
     * 更新支付链路业务成功
     */
    private void updateRecordSuccess(String data) {
        // The data is a JSON array of record ids; only the success field is loaded, set and saved.
        List<Long> recordIds = JSON.parseArray(data, Long.class);
        DynamicObject[] payRecords = TmcDataServiceHelper.load("fcs_payaccess_record", "success", new QFilter[]{new QFilter("id", QCP.in, recordIds)});
        for (DynamicObject record : payRecords) {
            record.set("success", true);
        }
        SaveServiceHelper.save(payRecords);
    }
}
