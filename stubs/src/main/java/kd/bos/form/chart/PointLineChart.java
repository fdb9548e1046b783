// Stand-in for the host platform's line chart control: holds the axes, series and settings the code gives it.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class PointLineChart extends Control {

    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<LineSeries> series = new ArrayList<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private LocaleString name;

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    /** Drops the axes and series drawn so far. */
    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
    }

    public void setMargin(Position position, String value) {
        settings.put("margin." + position, value);
    }

    public void setLegendPropValue(String key, Object value) {
        settings.put("legend." + key, value);
    }

    public void setShowTooltip(boolean show) {
        settings.put("tooltip", show);
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        settings.put("title", x + "/" + y);
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** Sends the chart to the page; the stand-in keeps it for reading. */
    public void refresh() {
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    @Override
    public String toString() {
        return "chart '" + name + "' x " + xAxes + " y " + yAxes + " " + series + " " + settings;
    }
}
