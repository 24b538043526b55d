// Stand-in for the platform, written from this project's calls.
package kd.bos.form.chart;

/** A pie chart; a click on a slice reaches its click listeners as a ChartClickEvent (FormView.clickChart). */
public class PieChart extends Chart {
    public PieSeries createSeries(String name) {
        return createPieSeries(name);
    }

    public PieSeries createPieSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public void setShowLegend(boolean showLegend) {
        options.put("showLegend", showLegend);
    }
}
