/*
 * Adds form routing and a SQL export to the schedule parameter list. Clicking the operate or task
 * toolbar item stores a target form id in the page cache, and beforeShowBill uses that id once and
 * removes it. Without a cached id, the form is chosen from the stored record's tasktype. The
 * exportksql item builds insert scripts for each selected parameter, its localized rows and its
 * entry rows, and downloads them as one UTF-8 file.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;

public class ScheParamList extends AbstractTmcListPlugin {

    private static final Log logger = LogFactory.getLog(ScheParamList.class);

    /**
     * Page-cache key that passes the chosen form id from beforeItemClick to beforeShowBill.
     */
    private static final String CACHE_NEWFORM = "newForm";
    /**
     * Column lists for the script builder, one for each table exported in getParamKsql.
     */
    private static final String SCHEDULE_PARAM_FIELDS = "FID,FBUSSINESS,FMASTERID,FSTATUS,FCLASSNAMEID,FNUMBER,FNAME,FOPERATEKEY,FCREATETIME,FENABLE,FBIZAPP,FMODIFYTIME,FTASKTYPE";
    private static final String SCHEDULE_PARAM_L_FIELDS = "FID,FPKID,FLOCALEID,FCOMMENT,FNAME";
    private static final String SCHEDULE_ENTRY_FIELDS = "FID,FREQUIRE,FPARAMTYPE,FPARAMVAL,FENTRYID,FSEQ,FPARAM";
    private static final String SCHEDULE_ENTRY_L_FIELDS = "FPKID,FLOCALEID,FPARAMDESC,FCOMBOVAL,FENTRYID,FPARAMNAME";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IPageCache pageCache = this.getPageCache();

        if ("operate".equals(evt.getItemKey())) {
            pageCache.put(CACHE_NEWFORM, "fcs_schedule_operparam");
        } else if ("task".equals(evt.getItemKey())) {
            pageCache.put(CACHE_NEWFORM, "fcs_schdule_taskparam");
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String newForm = getPageCache().get(CACHE_NEWFORM);
        if (EmptyUtil.isNotBlank(newForm)) {
            // Removing the key keeps a later open from reusing this choice.
            getPageCache().remove(CACHE_NEWFORM);
            e.getParameter().setFormId(newForm);
        } else {
            // When the task type is neither an operation nor a job, the form id stays as the event
            // supplied it.
            DynamicObject param = TmcDataServiceHelper.loadSingleFromCache(e.getParameter().getPkId(), "fcs_schedule_param");
            String taskType = param.getString("tasktype");
            if (ScheduleTaskTypeEnum.isOperation(taskType)) {
                e.getParameter().setFormId("fcs_schedule_operparam");
            } else if (ScheduleTaskTypeEnum.isJob(taskType)) {
                e.getParameter().setFormId("fcs_schdule_taskparam");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("exportksql".equals(itemKey)) {
            downloadKsql();
        }
    }

    /**
     * 将参数导出ksql文件
     */
    private void downloadKsql() {
        List<Long> selectedIdList = getSelectedIdList();

        // With no selected rows, nothing is exported or downloaded.
        if (EmptyUtil.isNoEmpty(selectedIdList)) {
            String content = getParamKsql(selectedIdList);
            // The script becomes a stream of UTF-8 bytes and is stored as a temporary file named
            // scheduleparam.sql with a generated id. The file's url is then sent to the view for
            // download; an IOException is only logged.
            try (BufferedInputStream bin = new BufferedInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)))){
                Map<String, Object> tempFile = TmcAttachmentHelper.newModelTempFile("scheduleparam.sql", "sql", bin, DBServiceHelper.genStringId(), "fcs_schedule_param");
                getView().download(tempFile.get("url").toString());
            } catch (IOException e) {
                logger.error("content error", e);
            }
        }
    }

    /**
     * 获取参数导出ksql内容
     *
     * @param ids 参数id
     *
     * @return ksql内容
     */
    private String getParamKsql(List<Long> ids) {
        StringBuilder builder = new StringBuilder();
        // Parameters are loaded by the selected ids, and the script follows the order of the map's
        // values.
        Map<Object, DynamicObject> params = TmcDataServiceHelper.loadFromCache(ids.toArray(), "fcs_schedule_param");

        for (DynamicObject param : params.values()) {
            Object pkValue = param.getPkValue();
            // The header table and its localized table are both filtered by the parameter's FID.
            builder.append(exportKsql("t_fcs_scheduleparam", SCHEDULE_PARAM_FIELDS, formatId("FID", pkValue))).append("\n");
            builder.append(exportKsql("T_FCS_SCHEDULEPARAM_L", SCHEDULE_PARAM_L_FIELDS, formatId("FID", pkValue))).append("\n");

            DynamicObjectCollection entrys = param.getDynamicObjectCollection("entryentity");
            // A parameter without entries gets no entry scripts and no trailing blank line.
            if (EmptyUtil.isEmpty(entrys)) {
                continue;
            }

            // One script selects all entry rows by the parent FID, while each localized entry row
            // needs its own script keyed by FENTRYID.
            builder.append(exportKsql("T_FCS_SCHPARAMENTRY", SCHEDULE_ENTRY_FIELDS, formatId("FID", pkValue))).append("\n");
            for (DynamicObject pe : entrys) {
                builder.append(exportKsql("T_FCS_SCHPARAMENTRY_L", SCHEDULE_ENTRY_L_FIELDS, formatId("FENTRYID", pe.getPkValue()))).append("\n");
            }
            builder.append("\n");
        }
        return builder.toString();
    }

    private String formatId(String filterId, Object pkValue) {
        // Example: formatId("FID", 123) returns FID = '123'; the value is inserted as text inside
        // single quotes.
        return String.format(filterId + " = \'%s\'", pkValue);
    }

    private String exportKsql(String tableName, String fields, String where) {
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        // The builder returns a map whose "sql" entry holds the insert script for the rows of
        // tableName that match where, limited to the listed fields, on the TMC route.
        Map<String, Object> map = builder.genInsertSQLScript(DBRouteConst.TMC, tableName, fields, where, null, null);
        return (String) map.get("sql");
    }
}
