/*
 * Draws one line chart of input-tax transfer-out amounts by month on a PointLineChart supplied by
 * the caller. drawChart passes the chart and both lists to loadPointLineChart. That method builds
 * a category x axis labelled with the months and a value y axis with dotted split lines, then adds
 * one grey series from the amounts. It finishes by setting margins and the legend position and
 * refreshing the chart. createLineSeries leaves zero amounts as gaps.
 */
package kd.taxc.til.formplugin.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

public class IncomeOutTotalChartHelper {


    /**
     * Always returns null, so callers get no map back and the only effect is drawing on
     * pointLineChart. totalHJDkseList must not be null, because toArray is called on it.
     */
    public Map<String, List> drawChart(PointLineChart pointLineChart,
                                       List<String> monthList,
                                       List<BigDecimal> totalHJDkseList
                              ) {

        loadPointLineChart(pointLineChart, monthList, totalHJDkseList ,"1");

        return null;
    }

    private void loadPointLineChart(PointLineChart pointLineChart,
                                    List<String> monthList,
                                    List<BigDecimal> totalHJDkseList,
                                    String type){
        boolean isX = true;
        // isX is true, so the category axis becomes the x axis, and the value axis, created with
        // !isX, becomes the y axis.
        Axis categoryAxis = createCategoryAxis(pointLineChart, "", isX);
        Map<String, Object> nametextstyle = Maps.newHashMap();
        nametextstyle.put("color", "#000000");
        nametextstyle.put("fontSize", 16);
        categoryAxis.setPropValue("nameTextStyle", nametextstyle);
        categoryAxis.setPropValue("nameLocation", "end");
        categoryAxis.setPropValue("position", "bottom");
        Map<String, Object> axislabel = Maps.newHashMap();
        Map<String, Object> textstyle = Maps.newHashMap();
        textstyle.put("color", "#000000");
        textstyle.put("fontSize", 14);
        axislabel.put("textStyle", textstyle);
        categoryAxis.setPropValue("axisLabel", axislabel);
        Axis ValueAxis =  createValueAxis(pointLineChart,  "", monthList, !isX);
        Map<String,Object> yAxisnametextstyle = Maps.newHashMap();
        yAxisnametextstyle.put("color", "#000000");
        yAxisnametextstyle.put("fontSize", 16);
        ValueAxis.setPropValue("nameTextStyle", yAxisnametextstyle);
        // Amounts are matched to months by position. For example, three months and three amounts
        // give one point per month.
        categoryAxis.setCategorys(monthList);
        // toArray fills a new Number array, so the zero-to-null step in createLineSeries changes
        // only that array and leaves the caller's list as it was.
        createLineSeries(pointLineChart,
                ResManager.loadKDString("进项转出税额", "TilOperatePlugin_1", "taxc-til-formplugin"),
                totalHJDkseList.toArray(new Number[0]),
                "#666666");
        // Margins and the legend offset are set after the axes and the series. refresh comes last,
        // so the redrawn chart includes every setting above.
        pointLineChart.setMargin(Position.right, "80px");
        pointLineChart.setMargin(Position.top, "80px");
        pointLineChart.setMargin(Position.left, "80px");
        pointLineChart.setLegendPropValue("top", "8%");
        pointLineChart.refresh();
    }


    /**
     * Puts a category axis on x or y, as isx says, and hides its ticks. loadPointLineChart passes
     * true, which makes this the month axis.
     */
    private Axis createCategoryAxis(PointLineChart pointLineChart, String name, boolean isx) {
        Axis axis = null;
        if(isx){
            axis = pointLineChart.createXAxis(name, AxisType.category);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.category);
        }

        Map<String, Object> axisTick = Maps.newHashMap();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        axisTick.put("grid", Position.left);
        axis.setPropValue("axisTick", axisTick);
        return axis;

    }


    /**
     * Builds a value axis with hidden ticks, visible labels and dotted light-grey split lines.
     * With isx false, as passed here, it becomes the y axis.
     */
    private Axis createValueAxis(PointLineChart pointLineChart, String name, List<String> demensions, boolean isx) {
        Axis axis = null;
        if(isx){
            axis = pointLineChart.createXAxis(name, AxisType.value);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }

        axis.setCategorys(demensions);
        Map<String, Object> axisTick = Maps.newHashMap();
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = Maps.newHashMap();
        Map<String,Object> lineStyle = Maps.newHashMap();
        Map<String,Object> axisLabel = Maps.newHashMap();
        axisLabel.put("show",Boolean.TRUE);
        axis.setPropValue("axisLabel", axisLabel);
        lineStyle.put("type","dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle",lineStyle);
        axis.setPropValue("splitLine", splitLine);
        return axis;
    }



    /**
     * Points whose value is zero become null, which leaves a gap instead of a point on the axis.
     * Values such as 0.4 or -0.9 stay points. A null element throws a NullPointerException at
     * doubleValue.
     */
    private void createLineSeries(PointLineChart pointLineChart, String name, Number[] values, String color) {
        LineSeries lineSeries = pointLineChart.createSeries(name);
        Label label = new Label();
        label.setShow(false);
        label.setColor("#666666");
        lineSeries.setLabel(label);
        // The color argument styles the line and its points. The label color stays fixed at
        // #666666 and the labels are hidden.
        lineSeries.setItemColor(color);
        // 值为0的点不显示
        for(int i = 0; i<values.length;i++){
            Number n = values[i];
            if(n.doubleValue() == 0){
                values[i] = null;
            }

        }

        lineSeries.setData(values);
    }


}
