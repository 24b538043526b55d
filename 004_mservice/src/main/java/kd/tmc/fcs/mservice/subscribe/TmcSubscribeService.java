/*
 * Adds a bill to the bill pool when its source entity has an enabled subscription. subscribe runs
 * in its own new transaction: it checks fbd_subscribe for an enabled entry, then checks
 * fbd_billpool_h and fbd_billpool for the same source and bill id, and only when both checks pass
 * saves a new fbd_billpool record.
 */
package kd.tmc.fcs.mservice.subscribe;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

public class TmcSubscribeService {
  
    private static Log logger = LogFactory.getLog(PayAccessRepeatCtrlServiceImpl.class);

    public void subscribe(String entityName,Long id, String billno ){
        try (TXHandle tx = TX.requiresNew()) {
            // skip when the source entity has no enabled subscription or the bill is already in the pool
            QFilter filter = new QFilter("datasource.number","=", entityName );
            QFilter subFilter = filter.and(new QFilter("enable","=", BaseEnableEnum.ENABLE.getValue()));
            if (!TmcDataServiceHelper.exists("fbd_subscribe", subFilter.toArray())) {
                return;
            }
            QFilter poolFilter = new QFilter("datasource.number","=", entityName).and(new QFilter("billid","=", id));
            if (TmcDataServiceHelper.exists("fbd_billpool_h", poolFilter.toArray())
                || TmcDataServiceHelper.exists("fbd_billpool", poolFilter.toArray())) {
                return;
            }

            // The new pool record starts in the saved status, keeps the source bill id and number,
            // and takes its data source from bos_billmainentity by entity number.
            DynamicObject bill = TmcDataServiceHelper.newDynamicObject("fbd_billpool");
            filter = new QFilter("number", "=", entityName);
            DynamicObject source = TmcDataServiceHelper.loadSingleFromCache("bos_billmainentity", filter.toArray());
            bill.set("datasource",source);
            bill.set("billno",billno);
            bill.set("billstatus",BillStatusEnum.SAVE.getValue());
            bill.set("billid",id);
            OperationServiceHelper.executeOperate("save", "fbd_billpool", new DynamicObject[] {bill}, OperateOption.create());
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        
      
    }
}
