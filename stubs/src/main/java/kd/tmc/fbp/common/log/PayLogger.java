// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.log;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;
import kd.tmc.fbp.common.log.bean.SuspectRepeatLog;

/** Hands pay trace logs to the app's pay trace log service, which keeps them. */
public class PayLogger {
    private static final String SERVICE = "payTraceLogService";
    private final Class<?> source;

    private PayLogger(Class<?> source) {
        this.source = source;
    }

    public static PayLogger create(Class<?> source) {
        return new PayLogger(source);
    }

    public void log(RepeatCtrlLog log) {
        DispatchServiceHelper.invokeBizService("tmc", "fcs", SERVICE, "saveRepeatCtrlLog", log);
    }

    public void logBatch(List<SuspectRepeatLog> logs) {
        DispatchServiceHelper.invokeBizService("tmc", "fcs", SERVICE, "saveSuspectRepeatLogs", logs);
    }
}
