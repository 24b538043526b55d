/*
 * Edits a snapshot scheme tied to a report. The plugin listens to F7 selection on "reportform" and
 * "queryscheme". The report list gets a caption, and query schemes can be picked only after a
 * report is chosen, limited to those the current user created or shares. Changing the report
 * clears the query scheme and copies the report plugin from the report's runtime form metadata
 * into "plugin". Saving checks that each "param_entry" row is filled in and that parameter names
 * are unique.
 */
package kd.tmc.fcs.formplugin.snap;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.report.ReportListAp;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.FilterSchemeHelper;

/**
 * 快照方案编辑
 */
public class SnapSchemeEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both F7 fields must be registered here for beforeF7Select to run on them.
        BasedataEdit reportForm = this.getView().getControl("reportform");
        reportForm.addBeforeF7SelectListener(this);
        BasedataEdit queryScheme = this.getView().getControl("queryscheme");
        queryScheme.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // The caption only changes the selection dialog title, not which reports are listed.
        if("reportform".equals(propName)){
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("报表列表", "SnapSchemeEdit_0", "tmc-fcs-formplugin", new Object[0]));
        }
        if("queryscheme".equals(propName)){
            //先选择报表,过滤当前用户所创建或共享的查询方案
            DynamicObject reportForm =(DynamicObject) getModel().getValue("reportform");
            if(reportForm==null){
                getView().showErrorNotification(ResManager.loadKDString("请先选择报表。", "SnapSchemeEdit_1", "tmc-fcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }else{
                long userId = RequestContext.get().getCurrUserId();
                // The user id is passed as a string, and the report's number selects which schemes
                // are fetched. Only their ids go into the list filter, so the dialog shows just
                // those schemes.
                List<FilterScheme> filterSchemes =FilterSchemeHelper.getUsersCreateAndSharedSchemes(reportForm.getString("number"),String.valueOf(userId));
                List<String> ids =filterSchemes.stream().map(FilterScheme::getId).collect(Collectors.toList());
                QFilter qFilter =new QFilter("id","in",ids);
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
                }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName =e.getProperty().getName();
        if("reportform".equals(propName)){
            //重置查询方案；
            this.getModel().setValue("queryscheme",null);
            ChangeData changeData = e.getChangeSet()[0];
            //根据源类型获取插件高级设置-元数据--》获取插件
            DynamicObject reportForm =(DynamicObject) changeData.getNewValue();
            if(reportForm !=null){
                // 重新主动获取元数据，实时元数据
                String formId = reportForm.getString("number");
                // The report's number is turned into a metadata id and its runtime form metadata
                // is read, and the first item keyed "reportlistap" supplies the plugin. If there
                // is no such item, or the report is cleared, "plugin" keeps its earlier value.
                String id=  MetadataDao.getIdByNumber(formId, MetaCategory.Form);
                FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
                List<ControlAp<?>> items = formMeta.getItems().stream().filter(i -> "reportlistap".equals(i.getKey())).collect(Collectors.toList());
                if (!items.isEmpty()) {
                    ReportListAp reportListAp = (ReportListAp) items.get(0);
                    String reportPlugin = reportListAp.getReportPlugin();
                    this.getModel().setValue("plugin",reportPlugin);
                }
            }
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        if ("save".equals(operateKey)) {
            // 校验参数分录
            DynamicObjectCollection entries = this.getModel().getEntryEntity("param_entry");

            // An empty or missing parameter entry passes the save with no checks.
            if (!ObjectUtils.isEmpty(entries)) {
                //参数名称、参数类型、默认值必填
                for (DynamicObject entry : entries) {
                   String paramName =    (String) entry.get("paramname");
                    String paramType = (String) entry.get("paramtype");
                    String paramValue = (String)entry.get("paramvalue");

                    // Every incomplete row shows the notification and cancels. The loop does not
                    // stop, and the name check below still runs.
                    if(StringUtils.isBlank(paramName)||
                    StringUtils.isBlank(paramType)||StringUtils.isBlank(paramValue)){
                        this.getView().showErrorNotification(ResManager.loadKDString("保存失败。参数名称、参数类型、默认值为必录项，如果不设置参数，请将分录行删除。", "SnapSchemeEdit_2", "tmc-fcs-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                //校验参数名称不能重复
                Map<String, Long> nameMap = entries.stream().collect(Collectors.groupingBy((e) -> {
                    return e.getString("paramname");
                }, Collectors.counting()));
                List<String> repeatNames = nameMap.keySet().stream().filter((k) -> {
                    return nameMap.get(k) > 1L;
                }).collect(Collectors.toList());
                if (!repeatNames.isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败。参数名称%s重复，请修改。", "SnapSchemeEdit_3", "tmc-fcs-formplugin", new Object[0]), String.join("、", repeatNames)));
                    args.setCancel(true);
                }
            }
        }
    }
}
