/*
 * Shows repeated push records from safety inspections in an editable grid, lets users enter
 * handling reasons, and writes those reasons straight back to the entry table. Grid rows are
 * reloaded by fillPageData from the shared qFilters list. That list is seeded with a default
 * bizdate window on the first filter init and replaced on each search. Editing a reason field
 * flags the row through inputandnosave; the save operation then batches an SQL update for flagged
 * rows and clears their flags. The setwhite operation adds the tenants of the selected rows to the
 * tenant whitelist, skipping tenants already there.
 */
package kd.tmc.fcs.formplugin.safetyinspect;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 * <p>Title:InputReasonPlugin</p>
 * <p>Description: 安全检查-输入原因插件</p>
 */
public class InputReasonPlugin extends AbstractTmcDyncListPlugin {

    private static final String ENTRYENTITY = "entryentity";

    /**
     * Filters shared by the filter events and fillPageData; each query uses whatever this list
     * holds at that moment.
     */
    private List<QFilter> qFilters = new ArrayList<>(10);


    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        super.filterContainerInit(event);
        // The page-cache flag makes the default load run only on this page's first init, so later
        // filter-container inits do not reload rows.
        if (getPageCache().get("isFirstInit") == null) {
            getPageCache().put("isFirstInit", "true");
            Date date = new Date();
            // The default window ends before the truncated start of today and begins at the
            // formatted date that DateUtils.getLastDay returns for today and 1.
            qFilters.add(new QFilter("bizdate", ">=", DateUtils.getDataFormat(DateUtils.getLastDay(date, 1), true))
                    .and("bizdate", "<", DateUtils.truncateDate(date)));
            fillPageData();
        }
    }

    @Override
    public void filterSearchClickEvent(SearchClickEvent event) {
        super.filterSearchClickEvent(event);
        // A search replaces the whole list, dropping the default window, and the event's bizdate
        // filter is appended to its fast filters.
        qFilters = event.getFastQFilters();
        qFilters.add(event.getQFilter("bizdate"));
        fillPageData();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection entrys = model.getEntryEntity(ENTRYENTITY);
        if ("save".equals(opKey)) {
            // update
            Map<Integer, List<DynamicObject>> needUpdateRows = entrys.stream().filter(r -> r.getBoolean("inputandnosave")).collect(Collectors.groupingBy(r -> r.getInt("seq")));
            String sql = "update t_fcs_safetyinspect_r set fdealer = ? ,fdealtime = ? ,freasontype = ? ,freason = ? ,freason_tag = ? where fentryid = ?";
            List<Object[]> paramList = new ArrayList<>(needUpdateRows.size());
            for (Map.Entry<Integer, List<DynamicObject>> needUpdateRow : needUpdateRows.entrySet()) {
                Object[] params = new Object[6];
                DynamicObject r = needUpdateRow.getValue().get(0);
                params[0] = r.getString("dealer");
                params[1] = r.getDate("dealtime");
                params[2] = r.getString("reasontype");
                params[3] = r.getString("reason");
                params[4] = r.getString("reason_tag");
                // The row id was loaded from repeatentry.id in fillPageData, so it matches
                // fentryid; the parameter order must follow the placeholders in sql.
                params[5] = r.getLong("id");
                paramList.add(params);
                // 反向还原修改状态
                getModel().setValue("inputandnosave", false, needUpdateRow.getKey() - 1);
            }
            // No batch is sent when no row was flagged.
            if (EmptyUtil.isNoEmpty(paramList)) {
                DB.executeBatch(DBRouteConst.TMC, sql, paramList);
            }
        } else if ("setwhite".equals(opKey)) {
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            Set<String> selectTenants = new HashSet<>(8);
            // Tenant names are read by selected row index; blank names are ignored and duplicates
            // collapse in the set.
            for (int selectRow : selectRows) {
                String tenant = (String) getModel().getValue("tenantname", selectRow);
                if (EmptyUtil.isNoEmpty(tenant)) {
                    byte[] bytes = tenant.getBytes();
                    //仅考虑单字节
                    if (bytes.length == tenant.length()) {
                        selectTenants.add(tenant);
                    }
                }
            }
            DynamicObjectCollection whites = QueryServiceHelper.query("fcs_tenantwhite", "id,tenant", new QFilter[]{new QFilter("tenant", "in", selectTenants)});
            // Tenants already in fcs_tenantwhite are removed so that only new ones are saved.
            if (whites.size() > 0) {
                Set<String> whiteTenants = whites.stream().map(w -> w.getString("tenant")).collect(Collectors.toSet());
                selectTenants.removeAll(whiteTenants);
            }
            List<DynamicObject> newWhites = new ArrayList<>(10);
            for (String tenant : selectTenants) {
                DynamicObject newWhite = BusinessDataServiceHelper.newDynamicObject("fcs_tenantwhite");
                newWhite.set("tenant", tenant);
                newWhites.add(newWhite);
            }
            if (newWhites.size() > 0) {
                SaveServiceHelper.save(newWhites.toArray(new DynamicObject[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The flag goes on each row the event names, which need not be the grid's current row.
        switch (name) {
            case "dealer":
            case "dealtime":
            case "reasontype":
            case "reason":
            case "reason_tag":
                // The five reason fields are the user-editable ones; a change to any of them marks
                // its row so that the next save includes it.
                for (ChangeData change : e.getChangeSet()) {
                    getModel().setValue("inputandnosave", true, change.getRowIndex());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 填充重复调库数据
     */
    protected void fillPageData() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows whose repeatentry pushtype equals a single space are left out of the grid.
        qFilters.add(new QFilter("repeatentry.pushtype", "!=", " "));
        // Each selected column is aliased to the grid field name, so the loop below reads values
        // by those aliases; results come newest bizdate first.
        DynamicObjectCollection repeatDatas = QueryServiceHelper.query("fcs_safetyinspect",
                "repeatentry.id id,customer,tenantname,bizdate,repeatentry.srcbillentityname srcbillentityname,repeatentry.destbillentityname destbillentityname,repeatentry.pushtype pushtype," +
                        "repeatentry.count count,repeatentry.dealer dealer,repeatentry.dealtime dealtime,repeatentry.reasontype reasontype,repeatentry.reason reason,repeatentry.reason_tag reason_tag",
                qFilters.toArray(new QFilter[0]),
                "bizdate desc");
        // Existing rows are cleared before the batch insert, so the grid shows only the current
        // query result.
        model.deleteEntryData(ENTRYENTITY);
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // The field order here must match the value order in each addRow array, or values land in
        // the wrong columns.
        vs.addField("id").addField("tenantname").addField("customer").addField("bizdate").addField("srcbillentityname").addField("destbillentityname").addField("pushtype").addField("count")
                .addField("dealer").addField("dealtime").addField("reasontype").addField("reason").addField("reason_tag");
        for (DynamicObject row : repeatDatas) {
            vs.addRow(new Object[]{
                    row.getLong("id"),
                    row.getString("tenantname"),
                    row.getString("customer"),
                    row.getDate("bizdate"),
                    row.getString("srcbillentityname"),
                    row.getString("destbillentityname"),
                    row.getString("pushtype"),
                    row.getString("count"),
                    row.getString("dealer"),
                    row.getDate("dealtime"),
                    row.getString("reasontype"),
                    row.getString("reason"),
                    row.getString("reason_tag")
            });
        }
        model.batchCreateNewEntryRow(ENTRYENTITY, vs);
        model.endInit();
        // The grid is refreshed explicitly once the model has been filled.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    protected String getEntityName() {
        return "fcs_safetyinspect";
    }

}
