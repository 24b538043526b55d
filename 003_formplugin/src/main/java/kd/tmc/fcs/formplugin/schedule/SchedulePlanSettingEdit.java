/*
 * After data is bound, this view's page id is stored in the parent page's cache under
 * "planPageId", using the parent view obtained without plugins.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 执行计划设置界面：绑定数据后将本页面ID记录到父页面缓存
 */
public class SchedulePlanSettingEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String pageId = this.getView().getPageId();

        this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).getPageCache().put("planPageId", pageId);
    }
}
