/*
 * Builds a dashboard card on payment duplicate-check logs for the bill entities chosen in
 * checkentity, within the period chosen in time. drawChart queries the repeatctrl logs once and
 * shares that DataSet with every step: it counts logs per entity for a bar chart and a top-10 rank
 * entry, then compares each entity's bills with the logs to embed one fcs_coverrate pie form per
 * entity. The chart is redrawn on bind, on the refresh button and on changes to either field. The
 * page cache keeps the keys of the embedded panels so that each redraw can remove the panels of
 * the previous one.
 */
package kd.tmc.fcs.formplugin.home;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.property.PayAccesslProp;

public class PayRepeatColumnCardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Wires the refresh button and restricts the checkentity picker; the click and beforeF7Select
     * callbacks below depend on these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_refresh");
        ((BasedataEdit) this.getControl("checkentity")).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.drawChart();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_refresh".equals(key)) {
            this.drawChart();
        }

    }

    /**
     * Preselects checkentity with the cached fcs_payaccess_blacklist records whose destentity is
     * in PayAccesslProp.BLACK_LIST, so the card opens with those entities already shown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<Object, DynamicObject> checkEntities = TmcDataServiceHelper.loadFromCache("fcs_payaccess_blacklist", new QFilter[]{new QFilter("destentity", "in", PayAccesslProp.BLACK_LIST)});
        this.getModel().setValue("checkentity", checkEntities);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any change to the chosen entities or to the period rebuilds all three views; other
        // fields are ignored.
        String propKey = e.getProperty().getName();
        switch (propKey) {
            case "checkentity":
            case "time":
                this.drawChart();
                break;
            default:
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        // Only enabled records can be picked as entities to check.
        if ("checkentity".equals(propName)) {
            QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
            ListShowParameter sp = (ListShowParameter) event.getFormShowParameter();
            sp.getListFilterParameter().getQFilters().add(qFilter);
        }

    }

    /**
     * Fills three outputs from the multi-select rows, whose selected record sits under
     * fbasedataid. entityList and xNames grow in step, so index i in both refers to the same
     * entity. The number is the key matched against destbilltype in the logs. A duplicate number
     * appears twice in the lists but only once in the map.
     */
    private void setxNames(List<String> entityList, List<String> xNames, Map<String, String> entityNameMap) {
        DynamicObjectCollection checkentitys = (DynamicObjectCollection) this.getModel().getValue("checkentity");

        for (DynamicObject entity : checkentitys) {
            String number = entity.getDynamicObject("fbasedataid").getString("number");
            String name = entity.getDynamicObject("fbasedataid").getString("name");
            entityList.add(number);
            xNames.add(name);
            entityNameMap.put(number, name);
        }

    }

    /**
     * The order matters: the entity lists feed the counts, and yValues follows entityList so each
     * bar lines up with its xNames label. repeatDataSet is only read through copy() in the
     * helpers, so it stays usable for every step and is closed once, at the end.
     */
    private void drawChart() {
        List<String> entityList = new ArrayList<>(10);
        List<String> xNames = new ArrayList<>(10);
        List<Integer> yValues = new ArrayList<>(10);
        Map<String, String> entityNameMap = new HashMap<>(16);
        this.setxNames(entityList, xNames, entityNameMap);
        DataSet repeatDataSet = this.getRepeatLogDataSet();
        Map<String, Integer> checkCount = this.getCheckCount(entityList, repeatDataSet);
        entityList.forEach((e) -> {
            yValues.add(checkCount.get(e));
        });
        this.drawHistogramChart(xNames, yValues);
        this.setRankEntry(checkCount, entityNameMap);
        this.drawPieChart(entityList, entityNameMap, repeatDataSet);
        repeatDataSet.close();
    }

    private Map<String, Integer> getCheckCount(List<String> entityList, DataSet dataSet) {
        Map<String, Integer> checkCount = new HashMap<>(16);
        // Counts the log rows per entity number on a filtered copy. For example, three logs with
        // destbilltype X give X → 3. An entity with no logs gets 0.
        entityList.forEach((e) -> {
            checkCount.put(e, dataSet.copy().filter("destbilltype = '" + e + "'").count("logid", false));
        });
        return checkCount;
    }

    private DataSet getRepeatLogDataSet() {
        // Selects duplicate-check logs created between the period start from getDateMap and now.
        QFilter qFilter = new QFilter("logtype", "=", "repeatctrl");
        qFilter.and("createtime", "<=", new Date());
        qFilter.and("createtime", ">=", this.getDateMap().get("startdate"));
        return QueryServiceHelper.queryDataSet("payRepeatCount", "fcs_repeatctrllog", "id as logid,destbilltype,destbillid", qFilter.toArray(), null);
    }

    private void setRankEntry(Map<String, Integer> checkCount, Map<String, String> entityNameMap) {
        // Sorts the counts high to low into a LinkedHashMap to keep that order; entities with
        // equal counts keep the HashMap's own order.
        Map<String, Integer> results = new LinkedHashMap<>(16);
        checkCount.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder())).forEach((e) -> {
            results.put(e.getKey(), e.getValue());
        });
        int i = 0;
        // Clears old rows first, because each redraw rebuilds the whole rank list.
        this.getModel().deleteEntryData("cardentry");

        for (Map.Entry<String, Integer> result : results.entrySet()) {
            this.getModel().createNewEntryRow("cardentry");
            this.getModel().setValue("rank", i + 1, i);
            this.getModel().setValue("entitytype", entityNameMap.get(result.getKey()), i);
            this.getModel().setValue("count", result.getValue(), i);
            ++i;
            // Stops after ten rows, so 12 entities give ranks 1 to 10, and 4 entities give ranks 1
            // to 4.
            if (i == 10 || i >= results.size()) {
                break;
            }
        }

        this.getView().updateView("cardentry");
    }

    private void drawPieChart(List<String> entityList, Map<String, String> entityNameMap, DataSet repeatDataSet) {
        // Removes the panels added by the previous draw, using the comma-joined keys saved in the
        // page cache; on the first draw nothing is cached, so nothing is removed.
        Container control = (Container) this.getControl("piechartflexap");
        String keystr = this.getPageCache().get("keys");
        if (EmptyUtil.isNoEmpty(keystr)) {
            String[] oldKeys = keystr.split(",");

            for (String key : oldKeys) {
                control.deleteControls(new String[]{key});
            }
        }

        Map<String, Integer> entityBillCount = new HashMap<>(16);
        Map<String, Integer> coverCount = new HashMap<>(16);
        Map<String, Set<Long>> noCoverBillId = new HashMap<>(16);
        Map<String, Set<Long>> coverBillId = new HashMap<>(16);
        // Fills the four maps per entity. Only entities with at least one bill in the period get
        // an entry in entityBillCount, so entities without bills get no pie panel.
        this.getCoverCount(entityList, repeatDataSet, entityBillCount, coverCount, noCoverBillId, coverBillId);
        String[] keys = new String[entityBillCount.size()];
        int i = 0;

        // Each entity gets its own panel keyed by its number, 250px high and 20% wide, with no
        // grow or shrink. The fcs_coverrate form is shown in view mode inside it, with the target
        // key set to that panel key.
        for (Map.Entry<String, Integer> entityCount : entityBillCount.entrySet()) {
            String entityNumber = entityCount.getKey();
            FlexPanelAp oneBizPanelAp = new FlexPanelAp();
            oneBizPanelAp.setKey(entityNumber);
            keys[i] = entityNumber;
            oneBizPanelAp.setHeight(new LocaleString("250px"));
            oneBizPanelAp.setWidth(new LocaleString("20%"));
            oneBizPanelAp.setGrow(0);
            oneBizPanelAp.setShrink(0);
            control.addControls(Collections.singletonList(oneBizPanelAp.createControl()));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fcs_coverrate");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setTargetKey(entityNumber);
            showParameter.setCustomParam("number", entityNumber);
            showParameter.setCustomParam("name", entityNameMap.get(entityNumber));
            // These parameter names and forms are the ones CoverRatePieChart reads; the bill id
            // sets go as toString text, which it parses as JSON arrays.
            showParameter.setCustomParam("totalcount", entityCount.getValue());
            showParameter.setCustomParam("covercount", coverCount.get(entityNumber));
            showParameter.setCustomParam("nocoverbill", noCoverBillId.get(entityNumber).toString());
            showParameter.setCustomParam("coverbill", coverBillId.get(entityNumber).toString());
            this.getView().showForm(showParameter);
            ++i;
        }

        // Saves the keys of this draw so the next call can delete these panels before adding new
        // ones.
        this.getPageCache().put("keys", String.join(",", keys));
    }

    private void getCoverCount(List<String> entityList, DataSet repeatDataSet, Map<String, Integer> entityBillCount, Map<String, Integer> coverCount, Map<String, Set<Long>> noCoverBillId, Map<String, Set<Long>> coverBillId) {
        for (String entity : entityList) {
            // cas_agentpaybill stores its source bill in hsourcebillid, and the other entities
            // store it in sourcebillid. Only bills with a non-zero, non-null source, created in
            // the period, are counted.
            String sourceBillField = "cas_agentpaybill".equals(entity) ? "hsourcebillid" : "sourcebillid";
            QFilter qFilter = new QFilter(sourceBillField, "!=", 0L);
            qFilter.and(sourceBillField, "is not null", null);
            qFilter.and("createtime", "<=", new Date());
            qFilter.and("createtime", ">=", this.getDateMap().get("startdate"));
            // Queries the entity's own table, named by its number, and keeps only the bill ids.
            DataSet entityDataSet = QueryServiceHelper.queryDataSet(entity, entity, "id as billid", qFilter.toArray(), null);
            DataSet dataSet = repeatDataSet.copy().filter("destbilltype = '" + entity + "'");
            Set<Long> noCoverId = new HashSet<>();

            // Starts with every bill id as uncovered. Iterating a copy keeps entityDataSet usable
            // for the isEmpty check and the join below.
            for (Row row : entityDataSet.copy()) {
                noCoverId.add(row.getLong("billid"));
            }

            if (!entityDataSet.isEmpty()) {
                entityBillCount.put(entity, noCoverId.size());
                // Joins the bills to this entity's logs on billid = destbillid. Every destbillid
                // kept is therefore one of the entity's bill ids, so cover never exceeds total.
                DataSet joinDataSet = entityDataSet.join(dataSet).on("billid", "destbillid").select(new String[]{"billid", "destbillid", "logid"}).finish();
                Set<Long> coverId = new HashSet<>();

                for (Row row : joinDataSet.copy()) {
                    coverId.add(row.getLong("destbillid"));
                }
                joinDataSet.close();

                coverBillId.put(entity, coverId);
                // Example: bills {1, 2, 3} and logs for bill 2 twice give coverId {2}, noCover {1,
                // 3}, total 3 and cover 1. Repeated logs add only one id to the set.
                noCoverId.removeIf(coverId::contains);
                noCoverBillId.put(entity, noCoverId);
                coverCount.put(entity, coverId.size());
            }
            entityDataSet.close();
            dataSet.close();
        }
    }

    private void drawHistogramChart(List<String> xNames, List<Integer> yValues) {
        Chart customChart = (Chart) this.getControl("histogramchartap");
        customChart.clearData();
        customChart.setDraggable(true);
        customChart.setShowTooltip(true);
        customChart.setTitleAlign(XAlign.left, YAlign.top);
        customChart.setMargin(Position.left, "20px");
        customChart.setMargin(Position.right, "10px");
        BarSeries barSeries = customChart.createBarSeries(ResManager.loadKDString("校验次数", "PayRepeatColumnCardPlugin_1", "tmc-fcs-formplugin"));
        // Bar width follows the number of entities: 1 to 5 get 100, 6 to 10 get 30, and 11 or more
        // keep the chart's default width.
        if (xNames.size() < 6) {
            barSeries.setBarWidth("100");
        } else if (xNames.size() < 11) {
            barSeries.setBarWidth("30");
        }

        Axis xAxis = customChart.createXAxis("", AxisType.category);
        xAxis.setCategorys(xNames);
        Axis yAxis = customChart.createYAxis(ResManager.loadKDString("校验次数", "PayRepeatColumnCardPlugin_1", "tmc-fcs-formplugin"), AxisType.value);
        barSeries.setColor("#276ff5");

        // Bars are added in yValues order, which matches the category order in xNames.
        for (Integer count : yValues) {
            barSeries.addData(count);
        }

        this.setLineColor(xAxis);
        this.setLineColor(yAxis);
        customChart.refresh();
    }

    /**
     * Draws the axis line in grey (#666666).
     */
    private void setLineColor(Axis axis) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "#666666");
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    private Map<String, Object> getDateMap() {
        Date curtime = new Date();
        Map<String, Object> dateMap = new HashMap<>(8);
        String range = (String) this.getModel().getValue("time");

        // today starts at midnight of the current day, thisweek at the first day of the current
        // week, and rescentmonth at DateUtils.getLastMonth(now, 1). Any other value puts no
        // startdate key, so callers get null.
        switch (range) {
            case "today":
                dateMap.put("startdate", DateUtils.truncateDate(curtime));
                break;
            case "thisweek":
                dateMap.put("startdate", DateUtils.getFirstDayOfWeek(DateUtils.truncateDate(curtime)));
                break;
            case "rescentmonth":
                dateMap.put("startdate", DateUtils.getLastMonth(curtime, 1));
                break;
            default:
                break;
        }

        return dateMap;
    }
}
