/*
 * Reacts to a change of the "reportform" field on a snapshot schedule. It clears the query scheme
 * choice, its combo items and the stored query parameters, and sets "reporttype" from the report's
 * inheritpath. It then refills the "queryitem" combo with the filter schemes saved under the
 * report's number.
 */
package kd.tmc.fcs.formplugin.snap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 快照定时任务编辑，针对报表增加自定义处理
 */
public class SnapScheduleEdit extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();

        if("reportform".equals(property)){
            formIdChgEvt();
        }
    }

    /**
     * 表单变更，重置报表参数
     */
    private void formIdChgEvt(){
        //重置方案、参数
        getModel().setValue("queryitem",null);
        ((ComboEdit)getControl("queryitem")).setComboItems(new ArrayList<>());
        getModel().setValue("queryparam",null);
        getModel().setValue("queryparam_tag",null);

        //判断报表类型，inheritpath含a4312e19000000ac
        DynamicObject reportForm =(DynamicObject)getModel().getValue("reportform");
        // The reset above runs before this check, so removing the report also wipes the old scheme
        // and parameters.
        if(reportForm == null){
            return;
        }
        // The type is qing when inheritpath contains the marker anywhere; otherwise it is common.
        if(reportForm.getString("inheritpath").indexOf("a4312e19000000ac")>=0){
            getModel().setValue("reporttype","qing");
        }else{
            getModel().setValue("reporttype","common");
        }

        // 设置查询方案
        List<FilterScheme> schemes = FilterServiceHelper.getSchemeList(reportForm.getString("number"));
        // Combo items are filled only when the report has schemes.
        if(EmptyUtil.isNoEmpty(schemes)){
            ComboEdit queryItemEdit =getControl("queryitem");
            List<ComboItem> items =new ArrayList<>(schemes.size());
            for (FilterScheme scheme : schemes) {
                ComboItem item =new ComboItem();
                // Schemes are looked up by the report's number, not its id. Each combo item stores
                // the scheme id as value and its name as caption, so a report with two schemes
                // yields two items. With none, the combo stays empty from the reset above.
                item.setValue(scheme.getId());
                item.setCaption(new LocaleString(scheme.getSchemeName()));
                items.add(item);
            }
            queryItemEdit.setComboItems(items);
        }
    }
}
