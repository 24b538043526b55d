package kd.tmc.fcs.mservice.log;

/**
 * 任务流日志服务，按别名taskFlowLogService注册。
 * 本应用内没有调用方，任务流日志（fcs_taskexesum_log、fcs_taskexedetail_log）由外部执行方写入。
 */
public class TaskFlowLogService {
}
