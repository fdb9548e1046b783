// Stand-in for the host platform's line series of a chart: its name, colour, point label and values.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

public class LineSeries {

    private final String name;
    private Label label;
    private String itemColor;
    private Number[] data;

    public LineSeries(String name) {
        this.name = name;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public List<Number> getData() {
        return Arrays.asList(data);
    }

    @Override
    public String toString() {
        return "series '" + name + "' " + Arrays.toString(data) + " color " + itemColor + " " + label;
    }
}
