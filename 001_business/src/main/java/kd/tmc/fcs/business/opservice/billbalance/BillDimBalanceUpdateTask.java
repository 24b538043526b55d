/*
 * Scheduled entry point that turns the job's string parameters into dates and id lists. It passes
 * them to a BillDimBalanceService built on BillDimDataDAOServiceImpl. When no parameters are
 * given, every filter value stays null except the end date, which defaults to the current date.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 单据余额服务更新定时任务
 **/
public class BillDimBalanceUpdateTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(BillDimBalanceUpdateTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> paramMap) throws KDException {
        logger.info("开始单据余额更新调度任务, param={}", SerializationUtils.toJsonString(paramMap));
        // Stays null unless a non-empty beginDate parameter is supplied.
        Date beginDate = null;
        Date endDate = DateUtils.getCurrentDate();
        Set<Object> billIds = null;
        List<Long> configIds = null;
        if (paramMap != null && !paramMap.isEmpty()) {
            // Each parameter is cast to String, so a non-string value throws ClassCastException.
            // Date strings must match the yyyy-MM-dd pattern.
            String beginDateStr = (String)paramMap.get("beginDate");
            if (EmptyUtil.isNoEmpty(beginDateStr)) {
                beginDate = DateUtils.stringToDate(beginDateStr, "yyyy-MM-dd");
            }

            String endDateStr = (String)paramMap.get("endDate");
            if (EmptyUtil.isNoEmpty(endDateStr)) {
                endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd");
            }

            // configIds and billIds are comma-separated lists parsed with Long.parseLong without
            // trimming. For example "101,102" gives two ids, while "101, 102" throws
            // NumberFormatException and stops the task before the service runs.
            String configIdStr = (String)paramMap.get("configIds");
            if (EmptyUtil.isNoEmpty(configIdStr)) {
                configIds = new ArrayList<>(8);
                for (String configId : configIdStr.split(",")) {
                    configIds.add(Long.parseLong(configId));
                }
            }

            String billIdStr = (String)paramMap.get("billIds");
            if (EmptyUtil.isNoEmpty(billIdStr)) {
                // Because this is a set, an id repeated in the parameter is kept only once.
                billIds = new HashSet<>(8);
                for (String billId : billIdStr.split(",")) {
                    billIds.add(Long.parseLong(billId));
                }
            }
        }

        BillDimBalanceService balanceService = new BillDimBalanceService(new BillDimDataDAOServiceImpl());
        balanceService.updateBillBalanceByBillDimConfig(configIds, billIds, beginDate, endDate);
        logger.info("结束单据余额更新调度任务");
    }
}
