/*
 * Draws a ring chart for one bill entity showing how many of its bills went through the payment
 * duplicate check and how many did not, and opens a filtered bill list when a slice is clicked.
 * All input arrives as custom parameters of the form: the entity number and name, the total and
 * covered counts, and the two sets of bill ids as JSON array strings. afterBindData renders the
 * chart. click matches the clicked slice name against the same localized labels used to build the
 * items, so both sides must keep using getCoverName and getNoCoverName.
 */
package kd.tmc.fcs.formplugin.home;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;

public class CoverRatePieChart extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PieChart pieChart = this.getControl("piechartap");
        pieChart.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Chart clicks arrive as ChartClickEvent, and its name is the ItemValue name set in
        // afterBindData, which is one of the two localized labels.
        if (source.getKey().equals("piechartap")) {
            String name = ((ChartClickEvent) evt).getName();
            this.showBillList(name);
        }
    }

    /**
     * Picks the id set for the clicked slice and opens the list of the entity given by the number
     * parameter, showing only those ids; a name that matches neither label leaves qFilter null and
     * nothing opens.
     */
    private void showBillList(String name) {
        QFilter qFilter = null;
        if (this.getCoverName().equals(name)) {
            // The parameter holds a Set's toString, such as [101, 102], which reads as a JSON
            // array.
            Set coverbill = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("coverbill"), Set.class);
            qFilter = new QFilter("id", "in", coverbill);
        } else if (this.getNoCoverName().equals(name)) {
            Set noCoverbill = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("nocoverbill"), Set.class);
            qFilter = new QFilter("id", "in", noCoverbill);
        }

        if (qFilter != null) {
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("number");
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            this.getView().showForm(listShowParameter);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String entityNumber = customParams.get("number").toString();
        String entityName = customParams.get("name").toString();
        Integer total = (Integer) customParams.get("totalcount");
        Integer cover = (Integer) customParams.get("covercount");
        this.getModel().setValue("textfield", entityName);
        this.getView().updateView("textfield");
        PieChart pieChart = this.getControl("piechartap");
        pieChart.createSeries(entityNumber);
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        pieChart.setShowLegend(false);
        // The uncovered count is derived here rather than passed; with total 9 and cover 7 the two
        // slices are 7 and 2.
        Integer noCover = total - cover;
        //覆盖率
        long rate = total == 0 ? 0 : BigDecimal.valueOf(cover).divide(BigDecimal.valueOf(total), 3, RoundingMode.HALF_UP).movePointRight(2).setScale(0, RoundingMode.DOWN).longValue();
        // The title shows the rate computed above: cover/total rounded half-up to three decimals,
        // moved to percent, then truncated. 7/9 gives 0.778, then 77.8, then 77%. A total of 0
        // gives 0% instead of dividing by zero.
        pieChart.setTitlePropValue("text", rate + "%");
        pieChart.setTitlePropValue("top", "center");
        pieChart.setTitlePropValue("left", "center");
        Map<String, Object> textStyle = new HashMap<>(8);
        textStyle.put("color", "#000000");
        textStyle.put("fontSize", 40);
        textStyle.put("fontWeight", "normal");
        pieChart.setTitlePropValue("textStyle", textStyle);
        PieSeries pieSeries = pieChart.createPieSeries(ResManager.loadKDString("覆盖率", "CoverRatePieChart_0", "tmc-fcs-fromplugin"));
        ItemValue coverItem = new ItemValue(this.getCoverName(), cover, "#276ff5");
        ItemValue noCoverItem = new ItemValue(this.getNoCoverName(), noCover, "#ff991c");
        ItemValue[] data = new ItemValue[]{coverItem, noCoverItem};
        // Slice labels are turned off so the centered rate title is the only text inside the
        // chart; names and values still show through the tooltip enabled above.
        Map<String, Object> label = new HashMap<>(4);
        label.put("show", false);
        pieSeries.setPropValue("label", label);
        // An inner radius of 50% and an outer radius of 70% make a ring, which leaves the middle
        // free for the title.
        pieSeries.setRadius("50%", "70%");
        pieSeries.setCenter("50%", "50%");
        pieSeries.setData(data);
        pieChart.refresh();

    }

    private String getCoverName() {
        return ResManager.loadKDString("已进行支付防重校验", "CoverRatePieChart_1", "tmc-fcs-fromplugin");
    }

    private String getNoCoverName() {
        return ResManager.loadKDString("未参与支付防重校验", "CoverRatePieChart_2", "tmc-fcs-fromplugin");
    }
}
