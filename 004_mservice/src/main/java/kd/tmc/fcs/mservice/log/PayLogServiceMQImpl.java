/*
 * Turns repeat-control logs and suspected-repeat logs into rows of fcs_repeatctrllog and saves
 * them. Both public methods build every row through newLog, which fills the fields all logs share:
 * type, trace id, cost time, create time and exception. Each method then adds the bill fields of
 * its own kind before saving.
 */
package kd.tmc.fcs.mservice.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.log.bean.SuspectRepeatDetail;
import kd.tmc.fbp.common.log.bean.SuspectRepeatLog;

/**
 * 支付轨迹日志服务：把防重、准入与疑似重复日志保存为支付轨迹日志（fcs_repeatctrllog）
 */
public class PayLogServiceMQImpl {

    /**
     * Entity that newLog creates every row from; nothing else reads it.
     */
    private static final String LOG_ENTITY = "fcs_repeatctrllog";

    /**
     * 保存一条防重/准入日志
     * @param log 日志
     */
    public void saveRepeatCtrlLog(RepeatCtrlLog log) {
        DynamicObject row = newLog(log.getLogType(), log.getTraceId(), log.getException(), log.getCostTime(), log.getTime());
        row.set("destbillid", log.getDestBillId());
        row.set("destbilltype", log.getDestBillType());
        row.set("sourcebillid", log.getSourceBillId());
        row.set("sourcebilltype", log.getSourceBillType());
        row.set("checkresult", log.getCheckresult());
        row.set("repeatset", log.getRepeatset());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * 保存疑似重复日志，每条明细一行；生成失败且无明细的日志记一行
     * @param logs 日志
     */
    public void saveSuspectRepeatLogs(List<SuspectRepeatLog> logs) {
        List<DynamicObject> rows = new ArrayList<>(16);
        for (SuspectRepeatLog log : logs) {
            // A log with no details but with an exception still gets one row, without bill fields,
            // so the failure is kept. A log with neither details nor an exception writes nothing.
            if (log.getDetailList().isEmpty() && log.getException() != null) {
                rows.add(newLog(log.getLogType(), log.getTraceId(), log.getException(), log.getCostTime(), log.getTime()));
            }
            // Every detail row repeats the log's shared fields. For example, a log with three
            // details gives three rows with one trace id.
            for (SuspectRepeatDetail detail : log.getDetailList()) {
                DynamicObject row = newLog(log.getLogType(), log.getTraceId(), log.getException(), log.getCostTime(), log.getTime());
                row.set("destbillid", detail.getDestBillId());
                row.set("destbilltype", detail.getDestBillType());
                row.set("destbillno", detail.getDestNumber());
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private DynamicObject newLog(String logType, String traceId, String exception, long costTime, long time) {
        DynamicObject row = TmcDataServiceHelper.newDynamicObject(LOG_ENTITY);
        row.set("logtype", logType);
        row.set("traceid", traceId);
        row.set("costtime", costTime);
        // A time of zero or below falls back to the current moment.
        row.set("createtime", time > 0 ? new Date(time) : new Date());
        if (exception != null) {
            // 异常信息超出文本长度时完整内容存入大文本
            row.set("exception", exception.length() > 255 ? exception.substring(0, 255) : exception);
            row.set("exception_tag", exception);
        }
        return row;
    }
}
