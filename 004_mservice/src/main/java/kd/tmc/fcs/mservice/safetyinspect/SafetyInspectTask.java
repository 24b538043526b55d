/*
 * Builds one safety-inspection summary bill per run for the previous calendar day. execute counts
 * repeat-control logs and suspect bills created in that day's window and fills four entry
 * collections. It then deletes any existing bill with the same customer and bizdate and saves the
 * new one. The log DataSet "query" is shared: each consumer filters a copy, except
 * setSrcRepeatEntry, which filters the original and is therefore called last. The entries written
 * by setRepeatEntry, with their pushtype codes and source app id, are what SafetyDataDMPTask later
 * reads and sends.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;
import kd.tmc.fcs.common.property.PayAccesslProp;

/**
 * <p>
 * 支付安全巡检日结任务
 * </p>
 */
public class SafetyInspectTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(SafetyInspectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("SafetyInspectTask_start");
        DataSet query = null;
        try {
            // A tenant with id "patchfi" gets no bill; the finally block still logs the end.
            String tenant = RequestContext.get().getTenantId();
            if ("patchfi".equals(tenant)) {
                return;
            }
            Date date = new Date();
            // The bill number is "SI-" followed by the 14-digit run timestamp down to seconds.
            String number = "SI-" + DateUtils.formatString(date, "yyyyMMddHHmmss");

            // 客户
            String customer = TmcDataServiceHelper.loadSingleFromCache("bos_org","name", new QFilter[]{new QFilter("id","=",TmcOrgDataHelper.getOrgRootId(8L))}).getString("name");

            // 日期
            Date startTime = DateUtils.truncateDate(DateUtils.getLastDay(date, 1));
            Date endTime = DateUtils.truncateDate(date);
            // The window is half-open: a run at any time today covers records created from
            // yesterday 00:00 up to but not including today 00:00.
            QFilter qFilter = new QFilter("createtime", ">=", startTime).and("createtime", "<", endTime);

            // 前一天拦截日志
            QFilter logTypeFilter = new QFilter("logtype", "in", Arrays.asList("repeatctrl", "bizcheck"));
            query = QueryServiceHelper.queryDataSet("fcs_repeatctrllog",
                "fcs_repeatctrllog",
                "id,sourcebillid,sourcebilltype,destbilltype,checkresult,repeatset.customsign as customsign,logtype",
                new QFilter[]{qFilter, logTypeFilter}, null);

            // Each count works on a copy, so query stays readable for the entry builders below.
            int repeatCount = query.copy().filter("checkresult = 'repeat'").count("id", true);
            int excessCount = query.copy().filter("checkresult = 'excess'").count("id", true);

            // 支付拦截交易明细回单
            String selectStr = "id,ctrltype,billid,suspectentry.suspectbillentity.number,suspectentry.suspectbillid,suspectentry.suspectdescribe";
            DynamicObjectCollection suspectBills = QueryServiceHelper.query("fcs_suspectbill", selectStr, new QFilter[]{qFilter});
            // One row comes back per suspect entry, so counting distinct bill ids counts each bill
            // once. A bill with both a bank-transaction entry and a bank-log entry is counted in
            // both flowingCount and logCount.
            long suspectCount = suspectBills.stream().filter(s -> !SuspectCtrlTypeEnum.CONTROL.getValue().equals(s.getString("ctrltype"))).map(s -> s.getLong("id")).distinct().count();
            long flowingCount = suspectBills.stream().filter(s -> "bei_transdetail".equals(s.get("suspectentry.suspectbillentity.number"))).map(s -> s.getLong("id")).distinct().count();
            long logCount = suspectBills.stream().filter(s -> "bei_banklog".equals(s.get("suspectentry.suspectbillentity.number"))).map(s -> s.getLong("id")).distinct().count();

            // 创建支付安全巡检日结报告单
            DynamicObject safetyInspect = BusinessDataServiceHelper.newDynamicObject("fcs_safetyinspect");
            safetyInspect.set("billno", number);
            safetyInspect.set("billstatus", BillStatusEnum.SAVE.getValue());
            safetyInspect.set("customer", customer);
            // bizdate is the inspected day (startTime), which together with customer forms the
            // replacement key used before saving.
            safetyInspect.set("bizdate", startTime);
            safetyInspect.set("isfirststat", "0");
            safetyInspect.set("repeatcount", repeatCount);
            safetyInspect.set("excesscount", excessCount);
            safetyInspect.set("suspectcount", suspectCount);
            safetyInspect.set("flowingcount", flowingCount);
            safetyInspect.set("logcount", logCount);
            safetyInspect.set("tenantname", AccountUtils.getTenantByid(RequestContext.get().getTenantId()).getName());
            // Order matters: setSrcRepeatEntry consumes query without copying, so it must stay
            // after setRepeatEntry.
            setDetailEntry(suspectBills, safetyInspect);
            setUseEntry(qFilter, safetyInspect);
            setRepeatEntry(query, safetyInspect);
            setSrcRepeatEntry(query, safetyInspect);
            query.close();
            QFilter filter = new QFilter("customer", "=", customer);
            filter.and(new QFilter("bizdate", "=", startTime));
            // Deleting first means a rerun for the same day replaces the bill instead of adding a
            // second one.
            DeleteServiceHelper.delete("fcs_safetyinspect", filter.toArray());
            SaveServiceHelper.save(new DynamicObject[]{safetyInspect});
        } catch (Exception e) {
            // Errors are only logged; no bill is saved if any step above fails.
            logger.error(e);
        } finally {
            if (query != null) {
                query.close();
            }
            logger.info("SafetyInspectTask_end");
        }
    }
    
    // 拦截项设置
    private void setRepeatEntry(DataSet query, DynamicObject safetyInspect) {
        // Adds one entry per group in three passes: repeat results as "double", excess results as
        // "over", and bizcheck logs as "bizcheck". The count field receives the group size.
        DynamicObjectCollection repeatEntrys = safetyInspect.getDynamicObjectCollection("repeatentry");

        DataSet repeatDs = query.copy().filter("checkresult = 'repeat'").groupBy(new String[]{"sourcebilltype", "destbilltype", "customsign"}).count("checkresult").finish();
        while (repeatDs.hasNext()) {
            Row row = repeatDs.next();
            DynamicObject entry = repeatEntrys.addNew();
            // When the source bill type is empty the custom sign stands in as the source, which is
            // why customsign is part of the grouping key.
            entry.set("srcbillentity", EmptyUtil.isNoEmpty(row.get("sourcebilltype")) ? row.get("sourcebilltype") : row.get("customsign"));
            entry.set("destbillentity", row.get("destbilltype"));
            entry.set("pushtype", "double");
            entry.set("count", row.get("checkresult"));
        }
        repeatDs.close();
        DataSet excessDs = query.copy().filter("checkresult = 'excess'").groupBy(new String[]{"sourcebilltype", "destbilltype", "customsign"}).count("checkresult").finish();
        while (excessDs.hasNext()) {
            Row row = excessDs.next();
            DynamicObject entry = repeatEntrys.addNew();
            entry.set("srcbillentity", EmptyUtil.isNoEmpty(row.get("sourcebilltype")) ? row.get("sourcebilltype") : row.get("customsign"));
            entry.set("destbillentity", row.get("destbilltype"));
            entry.set("pushtype", "over");
            entry.set("count", row.get("checkresult"));
        }
        excessDs.close();

        // Bizcheck groups ignore customsign, so empty source types stay empty here.
        DataSet bizds = query.copy().filter("logtype = 'bizcheck'").groupBy(new String[]{"sourcebilltype", "destbilltype"}).count("logtype").finish();
        while (bizds.hasNext()) {
            Row row = bizds.next();
            DynamicObject entry = repeatEntrys.addNew();
            entry.set("srcbillentity", row.get("sourcebilltype"));
            entry.set("destbillentity", row.get("destbilltype"));
            entry.set("pushtype", "bizcheck");
            entry.set("count", row.get("logtype"));
        }
        bizds.close();

        // 源单、目标单名称及源单所属应用（DMP推送按应用编码路由），自定义标识不是实体时留空
        for (DynamicObject entry : repeatEntrys) {
            // Resolves names by entity id; a custom sign matches no entity, so its name and app id
            // remain empty.
            DynamicObject srcEntity = TmcDataServiceHelper.loadSingleFromCache("bos_entityobject", "name,bizappid", new QFilter[]{new QFilter("id", "=", entry.getString("srcbillentity"))});
            DynamicObject destEntity = TmcDataServiceHelper.loadSingleFromCache("bos_entityobject", "name", new QFilter[]{new QFilter("id", "=", entry.getString("destbillentity"))});
            if (srcEntity != null) {
                entry.set("srcbillentityname", srcEntity.getString("name"));
                DynamicObject srcApp = srcEntity.getDynamicObject("bizappid");
                // Stores the source app number; SafetyDataDMPTask filters on it and joins its
                // routing table through it.
                entry.set("srcappid", srcApp != null ? srcApp.getString("number") : null);
            }
            if (destEntity != null) {
                entry.set("destbillentityname", destEntity.getString("name"));
            }
        }
    }

    // 支持单据设置
    private void setSrcRepeatEntry(DataSet query, DynamicObject safetyInspect) {
        DynamicObjectCollection srcUseEntry = safetyInspect.getDynamicObjectCollection("srcuseentry");
        // All logs carrying a custom sign collapse into one row labelled "customsign", holding
        // their row count.
        int customCount = query.copy().filter("customsign != ''").count("id", false);
        if (customCount > 0 ) {
            DynamicObject row = srcUseEntry.addNew();
            row.set("su_srcbillentity", "customsign");
            row.set("su_checkcount", customCount);
        }
        // Filters query itself rather than a copy. Counting distinct source bill ids per type
        // means three logs on one source bill give su_checkcount 1.
        DataSet dataSet = query.filter("customsign = ''").groupBy(new String[]{"sourcebilltype"}).countDistinct(new String[]{"sourcebillid"}).finish();
        while (dataSet.hasNext()){
            Row row = dataSet.next();
            DynamicObject entry = srcUseEntry.addNew();
            entry.set("su_srcbillentity", row.get("sourcebilltype"));
            entry.set("su_checkcount",row.get("sourcebillid"));
        }
        dataSet.close();
    }

    // 流水拦截设置
    private void setDetailEntry(DynamicObjectCollection suspectBills, DynamicObject safetyInspect) {
        // Only suspect bills with the CONTROL control type and a bank-transaction entry can
        // produce detail rows.
        List<DynamicObject> flowingDatas = suspectBills.stream()
                .filter(s -> SuspectCtrlTypeEnum.CONTROL.getValue().equals(s.getString("ctrltype")))
                .collect(Collectors.toList());

        DynamicObjectCollection detailEntrys = safetyInspect.getDynamicObjectCollection("detailentry");
        for (DynamicObject data : flowingDatas) {
            if (!"bei_transdetail".equals(data.get("suspectentry.suspectbillentity.number")))
                continue;
            String describle = data.getString("suspectentry.suspectdescribe");
            // Splits the description on ";" and keeps segments naming the header reconciliation
            // code that are not marked as bank-returned.
            List<String> checkFlag = Arrays.stream(describle.split(";"))
                    .filter(s -> s.contains("单据头.对账标识码") && !s.contains("（银行返回）"))
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(checkFlag)) {
                // Only the first match is used, split on the full-width colon. "X：ABC" yields
                // checkflag "ABC"; any other part count leaves it null.
                String[] split = checkFlag.get(0).split("：");
                DynamicObject row = detailEntrys.addNew();
                row.set("billid", data.get("billid"));
                row.set("detailid", data.get("suspectentry.suspectbillid"));
                row.set("checkflag", split.length == 2 ? split[1] : null);
            }

        }
    }

    // 支持单据设置
    private void setUseEntry(QFilter logQFilter, DynamicObject safetyInspect) {
        // Loads repeat-control logs in the window whose destination type is in
        // PayAccesslProp.BLACK_LIST, then groups them by destination type so each type yields at
        // most one coverage row.
        DynamicObjectCollection repeatLog = QueryServiceHelper.query("fcs_repeatctrllog", "destbilltype,destbillid", new QFilter[]{logQFilter, new QFilter("logtype", "=", "repeatctrl").and("destbilltype", "in", PayAccesslProp.BLACK_LIST)});
        Map<String, List<DynamicObject>> checkLog = repeatLog.stream().collect(Collectors.groupingBy(l -> l.getString("destbilltype")));
        DynamicObjectCollection useEntrys = safetyInspect.getDynamicObjectCollection("useentry");
        for (Map.Entry<String, List<DynamicObject>> entry : checkLog.entrySet()) {
            if (entry.getValue().size() == 0)
                continue;
            String entityNumber = entry.getKey();
            // Agent pay bills keep their source reference in hsourcebillid; every other type uses
            // sourcebillid.
            String sourceBillField = "cas_agentpaybill".equals(entry.getKey()) ? "hsourcebillid" : "sourcebillid";
            // The id set is built from every log row loaded above, not only from this type's
            // group.
            Set<Long> loggedBillIds = repeatLog.stream().map(e -> e.getLong("destbillid")).collect(Collectors.toSet());

            // The same createtime window is applied to the business entity, and only bills with a
            // non-zero, non-null source id count as needing coverage.
            DynamicObjectCollection bizBills = QueryServiceHelper.query(entityNumber, "id", new QFilter[]{logQFilter, new QFilter(sourceBillField, "!=", 0L).and(sourceBillField, "is not null", null)});
            Set<Long> bizBillIds = bizBills.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

            if (bizBillIds.size() > 0) {
                DynamicObject row = useEntrys.addNew();
                row.set("billentity", entityNumber);
                // needcover is all such bills and covered is those that also have a log; for
                // example, 10 bills with 7 logged give covered 7 and needcover 10.
                int needCoverCount = bizBillIds.size();
                bizBillIds.retainAll(loggedBillIds);
                int coverCount = bizBillIds.size();
                row.set("covered", coverCount);
                row.set("needcover", needCoverCount);
            }
        }
    }

}
