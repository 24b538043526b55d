/*
 * Shows, as a dialog, the unconfirmed landing suspect records of the bills passed in the billid
 * custom param. The user then either confirms a selection or closes. afterBindData caches the keys
 * of every listed record in the page cache, and both the confirm path and the close path read that
 * cache. Confirm refuses a bill whose suspect records are only partly selected. It then writes the
 * confirmation back through the suspectRepeatService business service and returns JSON to the
 * parent. Close returns every listed bill as not confirmed.
 */
package kd.tmc.fcs.formplugin.suspect;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.EntryHyperLinkClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

public class SuspectConfirmPlugin extends AbstractSuspectListPlugin
    implements HyperLinkClickListener, EntryHyperLinkClickListener{

    private static final Log logger = LogFactory.getLog(SuspectConfirmPlugin.class);

    /**
     * The plugin registers itself for both kinds of hyperlink. It also adds the same filter on
     * every filter event the list raises.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
        billList.addEntryHyperLinkClickListener(this);

        QFilter qFilter = getQFilter();
        billList.addSetFilterListener(setFilterEvent -> setFilterEvent.getQFilters().add(qFilter));
    }

    /**
     * The filter is also put straight into the list's filter parameter and the list is reloaded,
     * so the first load already applies it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl("billlistap");
        QFilter qFilter = getQFilter();
        billList.getFilterParameter().getQFilters().add(qFilter);
        billList.refreshData();
    }

    /**
     * With billid present, the filter keeps records whose billid is in that array, whose type is
     * LANDING and whose confirm is false. Without it, "1 = 1" matches every row.
     */
    private QFilter getQFilter() {
        // 保存单据ID
        JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
        if (billIds != null) {
            QFilter qFilter = new QFilter("billid", QCP.in, billIds);
            qFilter.and("ctrltype", QCP.equals, SuspectCtrlTypeEnum.LANDING.getValue());
            qFilter.and("confirm", QCP.equals, false);
            return qFilter;
        }
        return QFilter.of("1 = 1");

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        if ("billno".equals(evt.getFieldName())) {
            showDestBill();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billList = this.getControl("billlistap");
        // Every row key the list reports is cached as JSON. The confirm check and executeOperate
        // both depend on this list, so it must be filled before they run.
        List<Object> allSuspectBills = billList.getCurrentListAllRowCollection().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        this.getView().getPageCache().put("allSuspectBills", SerializationUtils.toJsonString(allSuspectBills));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("confirm".equals(formOperate.getOperateKey())) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("operate", "confirm");
            // With nothing selected, the user gets a tip and the operation is cancelled.
            if (selectedRows == null || selectedRows.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先勾选疑似重复记录后再操作。", "SuspectBillListPlugin_3", "tmc-fcs-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 全量数据
            List<Object> allSuspectBills = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("allSuspectBills"), Object.class);
            // 获取选中数据ID
            List<Object> selectedBillIds = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            logger.info("疑似重复确认选中id:" + selectedBillIds.toString());

            // 取消选中数据ID
            List<Object> notSelectedBillIds = allSuspectBills;
            notSelectedBillIds.removeAll(selectedBillIds);

            // 根据ID查询源头单据ID
            DynamicObjectCollection query = QueryServiceHelper.query("fcs_suspectbill", "id,billid,billentity.number", new QFilter[] {new QFilter("id", QCP.in, selectedBillIds)});
            DynamicObject[] confirmSuspectBills = query.toArray(new DynamicObject[0]);
            logger.info("查出的确认疑似重复数据：" + Arrays.toString(confirmSuspectBills));
            // If fewer records are found than there are distinct selected keys, some selection no
            // longer matches the database. The selection is then cleared, the list reloaded and
            // the operation cancelled.
            if (EmptyUtil.isEmpty(confirmSuspectBills) || confirmSuspectBills.length != new HashSet<>(selectedBillIds).size()) {
                this.getView().showTipNotification(ResManager.loadKDString("选中数据和数据库数据不一致，请重新选择。", "SuspectBillListPlugin_4", "tmc-fcs-formplugin", new Object[0]));
                billList.getSelectedRows().clear();
                billList.refreshData();
                args.setCancel(true);
                return;
            }
            // Several suspect records can point to one bill, so the bill ids are collected as a
            // set.
            Set<Long> confirmBilllIds = Arrays.stream(confirmSuspectBills).map(s -> s.getLong("billid")).collect(Collectors.toSet());

            Set<Long> notConfirmBilllIds = new HashSet<>(10);
            // A bill may not have both selected and unselected records. For example, if bill 10
            // has records 1 and 2 and only record 1 is selected, the intersection is {10} and
            // confirm is cancelled.
            if (notSelectedBillIds.size() > 0) {
                DynamicObjectCollection queryCollection = QueryServiceHelper.query("fcs_suspectbill", "id,billid,billentity.number", new QFilter[] {new QFilter("id", QCP.in, notSelectedBillIds)});
                DynamicObject[] notConfirmSuspectBills = queryCollection.toArray(new DynamicObject[0]);

                notConfirmBilllIds = Arrays.stream(notConfirmSuspectBills).map(s -> s.getLong("billid")).collect(Collectors.toSet());

                Set<Long> repeatIds = new HashSet<>(confirmBilllIds);
                repeatIds.retainAll(notConfirmBilllIds);
                if (repeatIds.size() > 0) {
                    //输出提示信息，请全部确认
                    this.getView().showTipNotification(ResManager.loadKDString("存在没有全部确认的疑似重复单据记录，请全部确认。", "SuspectConfirmPlugin_1", "tmc-fcs-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // 带入参数回到单据后台
            returnData.put("executeOperate", this.getView().getFormShowParameter().getCustomParam("executeOperate"));
            // The entity number of the first selected record is used for the reply and for the
            // write-back of all confirmed bills.
            String entityNumber = confirmSuspectBills[0].getString("billentity.number");
            returnData.put("billentity", entityNumber);
            returnData.put("notConfirmBilllIds", notConfirmBilllIds);
            logger.info("返回的疑似重复data：" + returnData.toString());
            // 回写疑似重复确认信息
            Map<String,  Set<Long>> writeBackIds = new HashMap<>(4);
            writeBackIds.put(entityNumber, confirmBilllIds);
            DispatchServiceHelper.invokeBizService("tmc", "fcs", "suspectRepeatService",
                    "updateSuspectRepeatInfo", new Object[] {selectedBillIds, writeBackIds, "1"});

            // The parent gets operate, executeOperate, billentity and notConfirmBilllIds as one
            // JSON string, and then the dialog closes.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            this.getView().close();
        } else if ("close".equals(formOperate.getOperateKey())) {
            executeOperate();
        }

    }

    /**
     * Treats the bill of every cached suspect record as not confirmed and replies with the same
     * keys as confirm, plus operate "close". No write-back happens on this path.
     */
    private void executeOperate() {
        Map<String, Object> returnData = new HashMap<>(16);
        // 全量数据
        List<Object> allSuspectBills = SerializationUtils.fromJsonStringToList(this.getView().getPageCache().get("allSuspectBills"), Object.class);
        DynamicObjectCollection query = QueryServiceHelper.query("fcs_suspectbill", "id,billid,billentity.number", new QFilter[] {new QFilter("id", QCP.in, allSuspectBills)});
        DynamicObject[] allSuspectBillsObj = query.toArray(new DynamicObject[0]);
        Set<Long> allBilllIds = Arrays.stream(allSuspectBillsObj).map(s -> s.getLong("billid")).collect(Collectors.toSet());
        // 带入参数回到单据后台
        returnData.put("executeOperate", this.getView().getFormShowParameter().getCustomParam("executeOperate"));
        String entityNumber = allSuspectBillsObj[0].getString("billentity.number");
        returnData.put("billentity", entityNumber);
        returnData.put("notConfirmBilllIds", allBilllIds);
        returnData.put("operate", "close");

        this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
        this.getView().close();
    }

    /**
     * Opens the bill referenced by the clicked suspect entry row, found by matching the entry key
     * within the loaded suspect record. If no record or row matches, nothing opens.
     */
    @Override
    public void hyperLinkClick(EntryHyperLinkClickEvent evt) {
        // 源单ID
        long billPK = Long.parseLong(evt.getPk().toString());
        // 目标单据分录ID
        Object entryPk = evt.getEntryPk();
        // 打开目标单据界面
        QFilter qFilter = new QFilter("id", QCP.equals, billPK);
        DynamicObject[] suspectBills = BusinessDataServiceHelper.load("fcs_suspectbill",
                "id,suspectentry,suspectentry.suspectbillno,suspectentry.suspectbillid,suspectentry.suspectbillentity"
                , new QFilter[] {qFilter});
        if (!EmptyUtil.isEmpty(suspectBills)){
            DynamicObjectCollection suspectentry = suspectBills[0].getDynamicObjectCollection("suspectentry");
            List<DynamicObject> selectedEntry = suspectentry.stream().filter(e -> entryPk.equals(e.getPkValue())).collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(selectedEntry)){
                BillShowParameter parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setPkId(selectedEntry.get(0).getLong("suspectbillid"));
                parameter.setFormId(selectedEntry.get(0).getDynamicObject("suspectbillentity").getString("number"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        }
    }
}
