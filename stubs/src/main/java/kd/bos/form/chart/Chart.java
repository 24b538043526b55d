// Stand-in for the platform, written from this project's calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A chart: what is drawn on it (series, axes, title and options) is kept for reading back. */
public class Chart extends Control {
    protected final List<Object> series = new ArrayList<>();
    protected final Map<String, Object> options = new HashMap<>();
    private Axis xAxis;
    private Axis yAxis;
    private int refreshed;

    public void clearData() {
        series.clear();
    }

    public void setDraggable(boolean draggable) {
        options.put("draggable", draggable);
    }

    public void setShowTooltip(boolean showTooltip) {
        options.put("showTooltip", showTooltip);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        options.put("titleAlign", x + "," + y);
    }

    public void setMargin(Position position, String margin) {
        options.put("margin." + position, margin);
    }

    public void setTitlePropValue(String key, Object value) {
        options.put("title." + key, value);
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        yAxis = new Axis(name, type);
        return yAxis;
    }

    /** Sends what was drawn to the page. */
    public void refresh() {
        // In this stub refresh only counts its calls, which getRefreshCount reads back, and
        // nothing reaches a page, unlike the platform, whose chart is redrawn on the client.
        refreshed++;
    }

    public int getRefreshCount() {
        return refreshed;
    }

    public List<Object> getSeries() {
        return series;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public Axis getYAxis() {
        return yAxis;
    }
}
