/*
 * Draws two point-line charts over the same months. The first plots tax amounts with a y axis
 * named 万元, and the second plots invoice counts with a y axis named 张. drawChart calls
 * loadPointLineChart once for each chart, with type "1" and then "2". Each load builds a month x
 * axis and a value y axis, adds one grey series with zeros left as gaps, then sets margins and the
 * legend, turns off the tooltip and refreshes the chart.
 */
package kd.taxc.til.formplugin.helper;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

public class PointIncomeChartHelper {
    /**
     * Categories for the y axis: five entries, 0 to 4.
     */
    private static final List<String> TYPES = Arrays.asList("0", "1", "2", "3", "4");


    /**
     * Always returns null. The first call reads only totalHJDkseList and the second reads only
     * fpTotalList, so both lists must not be null. toArray makes a new array each time, so the
     * caller's lists keep their zeros.
     */
    public Map<String, List> drawChart(PointLineChart pointLineChart,
                                       PointLineChart pointLineChart1,
                                       List<String> monthList,
                                       List<BigDecimal> totalHJDkseList,
                                       List<Integer> fpTotalList) {

        loadPointLineChart(pointLineChart, monthList, totalHJDkseList, fpTotalList,"1");
        loadPointLineChart(pointLineChart1, monthList, totalHJDkseList, fpTotalList,"2");
        return null;
    }

    private void loadPointLineChart(PointLineChart pointLineChart,
                                    List<String> monthList,
                                    List<BigDecimal> totalHJDkseList,
                                    List<Integer> fpTotalList,
                                    String type){
        boolean isX = true;
        // isX is true, so the months go on the x axis, and the value axis, built with !isX, lands
        // on y.
        Axis categoryAxis = createCategoryAxis(pointLineChart, "", isX);
        Map<String,Object> nametextstyle = Maps.newHashMap();
        nametextstyle.put("color", "#000000");
        nametextstyle.put("fontSize", 16);
        categoryAxis.setPropValue("nameTextStyle", nametextstyle);
        categoryAxis.setPropValue("nameLocation", "end");
        categoryAxis.setPropValue("position", "bottom");
        Map<String,Object> axislabel = Maps.newHashMap();
        Map<String,Object> textstyle = Maps.newHashMap();
        textstyle.put("color", "#000000");
        textstyle.put("fontSize", "16");
        axislabel.put("textStyle", textstyle);
        categoryAxis.setPropValue("axisLabel", axislabel);
        // Values are matched to months by position, so a three-month list needs three amounts or
        // counts. type also sets the y axis name: "1", compared without regard to case, gives 万元
        // for amounts, and any other value gives 张 for counts.
        categoryAxis.setCategorys(monthList);
        // The y axis starts at 0 and its top follows the data. Its labels are hidden, so the chart
        // shows shape rather than readable values.
        createValueAxis(pointLineChart, "1".equalsIgnoreCase(type) ? ResManager.loadKDString("万元", "TilOperatePlugin_0", "taxc-til-formplugin")
                : ResManager.loadKDString("张", "PointIncomeChartHelper_1", "taxc-til-formplugin"), TYPES, !isX);
        // type为"1"时展示税额，否则展示发票张数
        createLineSeries(pointLineChart,
                ResManager.loadKDString("税期", "PointIncomeChartHelper_0", "taxc-til-formplugin"),
                "1".equalsIgnoreCase(type)?totalHJDkseList.toArray(new Number[0]):fpTotalList.toArray(new Integer[0]),
                "#666666");
        // Layout settings follow the axes and the series. refresh comes last, so the hidden
        // tooltip and every setting above appear in the redrawn chart.
        pointLineChart.setMargin(Position.right, "80px");
        pointLineChart.setMargin(Position.top, "80px");
        pointLineChart.setMargin(Position.left, "80px");
        pointLineChart.setLegendPropValue("top", "8%");
        pointLineChart.setShowTooltip(false);
        pointLineChart.refresh();
    }


    /**
     * Puts a category axis on x or y, as isx says, and hides its ticks. loadPointLineChart passes
     * true, which gives the month axis.
     */
    private Axis createCategoryAxis(PointLineChart pointLineChart, String name, boolean isx) {
        Axis axis = null;
        if(isx){
            axis = pointLineChart.createXAxis(name, AxisType.category);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.category);
        }

        Map<String,Object> axisTick = Maps.newHashMap();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        axisTick.put("grid", Position.left);
        axis.setPropValue("axisTick", axisTick);
        return axis;

    }


    /**
     * With isx false, as loadPointLineChart passes, this is the y axis. Of its decorations, only
     * the dotted light-grey split lines stay visible as a guide.
     */
    private Axis createValueAxis(PointLineChart pointLineChart, String name, List<String> demensions, boolean isx) {
        Axis axis = null;
        if(isx){
            axis = pointLineChart.createXAxis(name, AxisType.value);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }
        axis.setMin(0);
        axis.setCategorys(demensions);
        Map<String,Object> axisTick = Maps.newHashMap();
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        Map<String,Object> splitLine = Maps.newHashMap();
        Map<String,Object> lineStyle = Maps.newHashMap();
        Map<String,Object> axisLabel = Maps.newHashMap();
        axisLabel.put("show",Boolean.FALSE);
        axis.setPropValue("axisLabel", axisLabel);
        lineStyle.put("type","dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle",lineStyle);
        axis.setPropValue("splitLine", splitLine);
        return axis;
    }



    /**
     * For the invoice chart the array is really an Integer[]. Storing null in it is still allowed,
     * because null fits any element type. Zero values become gaps; 0.4 or -0.9 stay points. A null
     * element throws a NullPointerException at doubleValue.
     */
    private void createLineSeries(PointLineChart pointLineChart, String name, Number[] values, String color) {
        LineSeries lineSeries = pointLineChart.createSeries(name);
        Label label = new Label();
        label.setShow(false);
        label.setColor("#666666");
        lineSeries.setLabel(label);
        // The caller supplies the series color, which is #666666 in both charts, the same grey as
        // the hidden label.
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
