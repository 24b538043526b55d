/*
 * List of snapshot scheme combinations with an export action. The "exportsnap" operation checks
 * the selected scheme and opens the parameter form modally. The close callback, keyed by
 * "CLOSE_BACK_KEY_EXPORT_PARAMS", reloads the selected scheme with its entry fields and hands it,
 * with the returned fetch type and date, to SnapExportExecutor. It then downloads the file path
 * the executor produces. The organization filter defaults to the user's current organization.
 */
package kd.tmc.fcs.formplugin.snap;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fcs.common.helper.SnapExportExecutor;

/**
 * 快照方案组合列表
 */
public class SnapExportSchemeList extends AbstractTmcBillBaseList{

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        //org过滤字段
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName =commonFilterColumn.getFieldName();
            // Every common filter column whose field path starts with "org." gets the current
            // request's org id as default, so several such columns all get the same value.
            if(fieldName.startsWith("org.")){
                long orgId = RequestContext.get().getOrgId();
                commonFilterColumn.setDefaultValue(String.valueOf(orgId));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args ) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        //快照导出
        if(StringUtils.equals("exportsnap",operateKey)){
            Long schemeId = getSelectedId();
            // With no selected row the operation is cancelled and no form opens.
            if(EmptyUtil.isEmpty(schemeId)){
                args.setCancel(true);
                return;
            }
            DynamicObject exportScheme = TmcDataServiceHelper.loadSingle(schemeId,"fcs_exportscheme","enable");
            String enable = exportScheme.getString("enable");
            //禁用
            if(BaseEnableEnum.DISABLE.getValue().equals(enable)){
                // A disabled scheme returns without cancelling and without opening the parameter
                // form, so the export in the close callback is never reached.
                return;
            }
            //快照导出参数
            openExportParamForm();
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        if(StringUtils.equals("CLOSE_BACK_KEY_EXPORT_PARAMS",evt.getActionId())){
            // Return data is used only when present, and the map is read with the "getdatatype"
            // and "date" keys the parameter form fills.
            if(null != evt.getReturnData()){
                Map<String,Object> returnDataMap =(Map<String, Object>) evt.getReturnData();

                // 取数类型
                String getDataType = (String)returnDataMap.get("getdatatype");
                //导出日期
                 Date navDate =(Date)returnDataMap.get("date");
                // The selection is read again here rather than carried over from
                // beforeDoOperation, so it is the row selected when the modal closes.
                Long schemeId =getSelectedId();
                DynamicObject exportSchemeBill = TmcDataServiceHelper.loadSingle(schemeId, "fcs_exportscheme", "name,snapscheme_entry.snapscheme,snapscheme_entry.exportname," +
                        "snapscheme_entry.schemestatus,snapscheme_entry.reportform");
                SnapExportExecutor  executor = new SnapExportExecutor(exportSchemeBill ,getDataType,navDate);
                String path = executor.snapExport();
                getView().download(path);
            }
        }
    }

    /**
     * 导出快照参数
     */
    private void openExportParamForm(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_exoprt_params");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BACK_KEY_EXPORT_PARAMS"));
        getView().showForm(showParameter);
    }
}
