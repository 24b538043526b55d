/*
 * Opens the condition editor for an entity, and writes a readable description of a saved condition
 * back to the model. openFilter gives the editor the current condition and the entity's property
 * tree. The editor returns the condition as CRCondition JSON through the close callback, and
 * setFilterDescribe then turns that JSON into text for the bizfilter field.
 */
package kd.tmc.fcs.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

/**
 * 业务条件帮助类：打开条件设置界面，回写条件描述
 */
public class ConditionHelper {

    /**
     * 打开实体的条件设置界面（fcs_ctrlcondition），以已有条件预置；界面关闭时返回条件（CRCondition 的 JSON）
     *
     * @param entityNumber  实体标识
     * @param filterJson    已有条件
     * @param key           发起设置的控件标识
     * @param view          当前界面
     * @param closeCallBack 关闭回调
     */
    public static void openFilter(String entityNumber, String filterJson, String key, IFormView view,
            CloseCallBack closeCallBack) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        // The entity's property tree is serialized to JSON and passed to the editor under
        // treenodes, for it to offer as the fields a condition can use.
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        showParameter.getCustomParams().put("formula", filterJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", "false");
        showParameter.getCustomParams().put("treenodes", SerializationUtils.toJsonString(treeNode));
        showParameter.setCloseCallBack(closeCallBack);
        // Opened modally, so the caller's view waits until the editor closes and the callback
        // delivers the result.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * 将条件的描述写入“bizfilter”，条件为空时清空
     *
     * @param filterJson 条件（CRCondition 的 JSON）
     * @param model      数据模型
     */
    public static void setFilterDescribe(Object filterJson, IDataModel model) {
        String describe = null;
        // Null or blank input clears bizfilter without any parsing.
        if (filterJson != null && StringUtils.isNotBlank(filterJson.toString())) {
            // Only the description text is written; this method does not store the condition
            // itself.
            describe = SerializationUtils.fromJsonString(filterJson.toString(), CRCondition.class).getExprDesc();
        }
        model.setValue("bizfilter", describe);
    }
}
