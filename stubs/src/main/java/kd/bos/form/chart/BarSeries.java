// Stand-in for the platform, written from this project's calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class BarSeries {
    private final String name;
    private final List<Number> data = new ArrayList<>();
    private String barWidth;
    private String color;

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addData(Number value) {
        data.add(value);
    }

    public List<Number> getData() {
        return data;
    }

    public String getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
