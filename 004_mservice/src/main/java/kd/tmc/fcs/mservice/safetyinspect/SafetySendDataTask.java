/*
 * Scheduled job that loads safety-inspection summary records whose bizdate is on or after a
 * truncated cut-off date and turns each record, with its three entry collections, into a
 * SafetyInspectBean. It then reports each bean's string form through the data-collection service.
 * execute builds the strings and flags each record as reported in memory. postSafetyData wraps
 * each string in a DataCollect event and sends them all in one batch. The loaded records are
 * saved, persisting the isreport flag, only after that batch call returns.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fcs.common.model.SafetyInspectBean;
import kd.tmc.fcs.common.model.SafetyRepeatBean;
import kd.tmc.fcs.common.model.SafetySrcUsageConditionBean;
import kd.tmc.fcs.common.model.SafetyUsageConditionBean;

/**
 * 安全巡检定时任务
 * 提取安全巡检汇总单近两天的数据，生成报文并上报
 */
public class SafetySendDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SafetySendDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //安全巡检汇总
        Date lastTowDay = DateUtils.truncateDate(DateUtils.getLastDay(new Date(), 2));
        // Entry fields carry their entry prefix (useentry., repeatentry., srcuseentry.) so the
        // three entry collections read in the loop below are loaded along with the header fields.
        String selectStr = "billno,customer,tenantname,bizdate,isfirststat,isreport,repeatcount,excesscount,suspectcount,flowingcount,deatailcount,logcount,balancecount,receiptcount,useentry.billentity,repeatentry.srcbillentity,repeatentry.destbillentity,repeatentry.pushtype,repeatentry.count,useentry.covered,useentry.needcover,srcuseentry,srcuseentry.su_srcbillentity,srcuseentry.su_checkcount";
        // Only bizdate limits the query, so records already marked isreport are loaded and
        // reported again as long as their bizdate stays within the window.
        DynamicObject[] safetyDatas = TmcDataServiceHelper.load("fcs_safetyinspect", selectStr, new QFilter[]{new QFilter("bizdate", ">=", lastTowDay)});
        // Sized to the record count because each loaded record yields exactly one payload string.
        List<String> postData = new ArrayList<>(safetyDatas.length);
        for (DynamicObject data : safetyDatas) {
            SafetyInspectBean safetyInspect = new SafetyInspectBean();
            safetyInspect.setCustomer(data.getString("customer"));
            safetyInspect.setBizDate(data.getDate("bizdate"));
            safetyInspect.setFirststat(data.getBoolean("isfirststat"));
            safetyInspect.setRepeatCount(data.getInt("repeatcount"));
            safetyInspect.setExcessCount(data.getInt("excesscount"));
            safetyInspect.setSuspectCount(data.getInt("suspectcount"));
            safetyInspect.setFlowingCount(data.getInt("flowingcount"));
            safetyInspect.setLogCount(data.getInt("logcount"));
            safetyInspect.setTenantname(data.getString("tenantname"));

            DynamicObjectCollection useEntry = data.getDynamicObjectCollection("useentry");
            List<SafetyUsageConditionBean> usageList = new ArrayList<>(useEntry.size());
            for (DynamicObject row : useEntry) {
                SafetyUsageConditionBean useData = new SafetyUsageConditionBean();
                useData.setBillEntity(row.getString("billentity"));
                // Check count and rate are not read from the entry: each usage row is reported
                // with both set to zero, while covered and needcover are copied from the row.
                useData.setCheckCount(0);
                useData.setCheckRate(0L);
                useData.setCovered(row.getInt("covered"));
                useData.setNeedCover(row.getInt("needcover"));
                usageList.add(useData);
            }
            safetyInspect.setUseEntry(usageList);
            DynamicObjectCollection repeatEntry = data.getDynamicObjectCollection("repeatentry");
            List<SafetyRepeatBean> repeatList = new ArrayList<>(repeatEntry.size());
            for (DynamicObject row : repeatEntry) {
                SafetyRepeatBean repeatData = new SafetyRepeatBean();
                repeatData.setSrcbillentity(row.getString("srcbillentity"));
                repeatData.setDestbillentity(row.getString("destbillentity"));
                repeatData.setPushtype(row.getString("pushtype"));
                repeatData.setCount(row.getInt("count"));
                repeatList.add(repeatData);
            }
            safetyInspect.setRepeatEntry(repeatList);

            DynamicObjectCollection srcUseEntry = data.getDynamicObjectCollection("srcuseentry");
            List<SafetySrcUsageConditionBean> srcUseList = new ArrayList<>(srcUseEntry.size());
            for (DynamicObject row : srcUseEntry) {
                SafetySrcUsageConditionBean suseData = new SafetySrcUsageConditionBean();
                suseData.setSrcBillEntity(row.getString("su_srcbillentity"));
                suseData.setCheckCount(row.getInt("su_checkcount"));
                srcUseList.add(suseData);
            }
            safetyInspect.setSrcUseEntry(srcUseList);

            // The bean's toString output is the whole payload; it is later sent as the checkresult
            // value of one event.
            postData.add(safetyInspect.toString());
            //更新上报状态
            data.set("isreport", true);
            // The isreport flag set just above only changes the in-memory object; it reaches
            // storage through the save at the end of execute.
            logger.info("上报的数据编码：" + data.getString("billno"));
        }
        // Skips the remote call when no record falls in the window, so addBatchData never receives
        // an empty list.
        if (postData.size() > 0) {
            postSafetyData(postData);
        }
        // Saving after posting means that an exception from postSafetyData leaves the isreport
        // flags unpersisted, because this line is never reached.
        if (safetyDatas.length > 0) {
            SaveServiceHelper.save(safetyDatas);
        }
    }

    /**
     * Builds one DataCollect per payload string and sends the whole list in a single addBatchData
     * call. For example, two records give two events with identical routing fields and different
     * checkresult values.
     */
    private static void postSafetyData(List<String> postDatas) {
        List<DataCollect> dataList = new ArrayList<>(postDatas.size());
        for (String postData : postDatas) {
            DataCollect data = new DataCollect();
            data.setFormId("bd_datachecktask");
            data.setProjectId("cosmic");
            data.setStoreId("server_beacon");
            data.setEventName("fi_datacheck");
            // Creation time and checkdatetime are each read from the clock per event, so they can
            // differ slightly between events of the same batch.
            data.setCreatTime(new Date());
            Map<String, String> cusMap = new HashMap<>(16);
            cusMap.put("datachecktaskno", "fcs_safetyinspect_check");
            cusMap.put("datachecktaskname", "支付安全巡检");
            cusMap.put("checkresult", postData);
            // Every event is flagged as passed with the string "1"; the inspection counts
            // themselves travel only inside checkresult.
            cusMap.put("ispass", "1");
            cusMap.put("appid", "fcs");
            // Stored as formatted 24-hour date-time text, while creatTime above holds a Date
            // object.
            cusMap.put("checkdatetime", DateUtils.formatString(new Date(), "yyyy-MM-dd HH:mm:ss"));
            data.setCusData(cusMap);
            dataList.add(data);
        }
        DataCollectServiceHelper.addBatchData(dataList, null);
    }
}
