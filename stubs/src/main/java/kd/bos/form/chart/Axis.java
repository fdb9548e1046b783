// Stand-in for the host platform's chart axis: holds its name, kind, categories, range and display properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {

    private final String name;
    private final AxisType type;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private List<String> categorys;
    private Integer max;
    private Integer min;

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public AxisType getType() {
        return type;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public Integer getMax() {
        return max;
    }

    public Integer getMin() {
        return min;
    }

    @Override
    public String toString() {
        return type + " axis '" + name + "' " + categorys + (max == null ? "" : " range " + min + ".." + max) + " " + props;
    }
}
