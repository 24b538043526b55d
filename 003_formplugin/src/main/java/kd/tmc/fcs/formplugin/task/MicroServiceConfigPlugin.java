/*
 * Fills a new microservice configuration form from a JSON string passed in the "config" custom
 * parameter. The cloud and app numbers are looked up in their records, and the model keeps both
 * the primary key and the number. The service and method names are copied as given. Each element
 * of the "params" array becomes one row of the "params" entry, with either the value or the entity
 * column enabled depending on what that parameter carries.
 */
package kd.tmc.fcs.formplugin.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.bec.service.formplugin.MicroServicePlugin;
import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 微服务配置表单插件：根据传入的配置回填微服务信息
 */
public class MicroServiceConfigPlugin extends MicroServicePlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String config = (String) parameter.getCustomParam("config");
        if (StringUtils.isNotBlank(config)) {

            // The parse result is cast to JSONObject, so a config string that holds a JSON array
            // or a scalar fails here with a ClassCastException.
            JSONObject jsonobj = (JSONObject) JSONObject.parse(config);

            String cloud = (String) jsonobj.get("cloud");
            if (PluginUtil.isNotEmpty(cloud)) {
                // Looks up the cloud record by number, reading only its id. When no record
                // matches, the cloud and cloud number fields are left unset.
                DynamicObject bizCloud = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud", "id", new QFilter[]{new QFilter("number", "=", cloud)});
                if (bizCloud != null) {
                    this.getModel().setValue("cloud", bizCloud.getPkValue());
                    this.getModel().setValue("cloudnumber", cloud);

                }
            }

            String appid = (String) jsonobj.get("appid");
            if (PluginUtil.isNotEmpty(appid)) {
                DynamicObject bizApp = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", appid)});
                if (bizApp != null) {
                    this.getModel().setValue("appid", bizApp.getPkValue());
                    this.getModel().setValue("appnumber", appid);

                }
            }
            // Copied without checks, so a missing key writes null into the field.
            this.getModel().setValue("servicename",jsonobj.get("servicename"));
            this.getModel().setValue("methodname",jsonobj.get("methodname"));

            JSONArray extParams = jsonobj.getJSONArray("params");
            if (extParams != null && !extParams.isEmpty()) {
                this.setEntryValue(extParams);
            }




        }
    }



    private void setEntryValue(JSONArray data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        // Creates all rows in one batch. The loop then writes to rows 0 to size-1, one for each
        // array element in order.
        model.batchCreateNewEntryRow("params", data.size());
        for (int i = 0; i < data.size(); ++i) {
            model.setValue("name", data.getJSONObject(i).get("name"), i);
            model.setValue("type", data.getJSONObject(i).get("type"), i);
            model.setValue("must", data.getJSONObject(i).get("must"), i);
            // The value takes precedence. When both val and entity are present, only val is
            // written and the entity column is disabled. A non-string val fails the cast.
            if(PluginUtil.isNotEmpty((String)data.getJSONObject(i).get("val"))){
                this.getView().setEnable(Boolean.valueOf(true),i,new String[]{"val"});
                this.getView().setEnable(Boolean.valueOf(false),i,new String[]{"entity"});
                model.setValue("val", data.getJSONObject(i).get("val"), i);
            }else if(PluginUtil.isNotEmpty((String)data.getJSONObject(i).get("entity"))){
                this.getView().setEnable(Boolean.valueOf(false),i,new String[]{"val"});
                this.getView().setEnable(Boolean.valueOf(true),i,new String[]{"entity"});
                model.setValue("entity", data.getJSONObject(i).get("entity"), i);
            }

        }
    }



}
