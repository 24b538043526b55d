/*
 * Modal parameter form for a snapshot export. It keeps a data-fetch type ("history" or "actual")
 * and a date, and adjusts the date when the type changes. On a successful "confirm" operation it
 * returns both to the parent view as a map and closes.
 */
package kd.tmc.fcs.formplugin.snap;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 快照导出参数编辑
 */
public class SnapExportParamEdit extends AbstractFormPlugin {
    //取数类型
    private static final String GETDATATYPE_H="history";//历史
    private static final String GETDATATYPE_A="actual";//实时
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evtArgs) {
        if(StringUtils.equals("confirm",evtArgs.getOperateKey())){
            // Nothing is returned when confirm fails, and close is not called, so the form stays
            // open for the user to correct the input.
            if(evtArgs.getOperationResult().isSuccess()){
               Map<String,Object> valMap = getParamMap();
                getView().returnDataToParent(valMap);
                getView().close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Date currentDate = DateUtils.getCurrentDate();
        // A new form starts with the date DateUtils.getLastDay gives for today and 1, the same
        // default that the "history" type sets below.
        getModel().setValue("date",DateUtils.getLastDay(currentDate,1));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName =e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        //取数类型
        if("getdatatype".equals(propName)){
            String newValue =(String)changeData.getNewValue();
            Date currentDate = DateUtils.getCurrentDate();
            // Only the two known types move the date; any other value, null included, leaves it as
            // it was.
            if(GETDATATYPE_A.equals(newValue)){//实时
                getModel().setValue("date",currentDate);
            }else if(GETDATATYPE_H.equals(newValue)){
                getModel().setValue("date",DateUtils.getLastDay(currentDate,1));
            }
        }
    }

    /**
     * 获取返回值
     * @return
     */
    private Map<String,Object> getParamMap(){
        // The keys match the field names, and the caller reads the values back by these keys.
        Map<String,Object> valMap =new HashMap<>(4);
        String getDataType =(String) getModel().getValue("getdatatype");
        valMap.put("getdatatype",getDataType);
        Date navDate =(Date)getModel().getValue("date");
        valMap.put("date",navDate);
        return valMap;
    }
}
