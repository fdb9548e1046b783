/*
 * Checks the chart helpers that fill PointLineChart objects with monthly series. The months become
 * a category x axis and the values a value y axis. A zero amount or a zero count is drawn as a gap
 * (null) rather than as a point. PointIncomeChartHelper draws an amount chart and a count chart in
 * one call, and the bounds of its count axis depend on the counts it is given.
 */
package kd.taxc.til.formplugin.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.PointLineChart;

class ChartHelpersTest {

    private static final List<String> MONTHS = Arrays.asList("2024-01", "2024-02", "2024-03");
    /**
     * The trailing zero checks two things: that it is drawn as null, and that the helper leaves
     * this input list unchanged.
     */
    private static final List<BigDecimal> AMOUNTS = Arrays.asList(new BigDecimal("12.50"), new BigDecimal("0.40"), BigDecimal.ZERO);

    @Test
    void transferOutChartDrawsOneSeriesOverTheMonthsWithZeroBlank() {
        PointLineChart chart = new PointLineChart();

        new IncomeOutTotalChartHelper().drawChart(chart, MONTHS, AMOUNTS);

        assertEquals(AxisType.category, chart.getXAxes().get(0).getType());
        assertEquals(MONTHS, chart.getXAxes().get(0).getCategorys());
        assertEquals(AxisType.value, chart.getYAxes().get(0).getType());
        assertEquals(1, chart.getSeries().size());
        // The transfer-out helper draws a single named series.
        assertEquals("进项转出税额", chart.getSeries().get(0).getName());
        assertEquals(Arrays.asList(new BigDecimal("12.50"), new BigDecimal("0.40"), null), chart.getSeries().get(0).getData());
        assertEquals(BigDecimal.ZERO, AMOUNTS.get(2));
    }

    @Test
    void incomeChartsDrawAmountsAndCounts() {
        PointLineChart amountChart = new PointLineChart();
        PointLineChart countChart = new PointLineChart();

        new PointIncomeChartHelper().drawChart(amountChart, countChart, MONTHS, AMOUNTS, Arrays.asList(2, 0, 5));

        assertEquals(Arrays.asList(new BigDecimal("12.50"), new BigDecimal("0.40"), null), amountChart.getSeries().get(0).getData());
        // A zero count also becomes null, while 2 and 5 stay as they are.
        assertEquals(Arrays.asList(2, null, 5), countChart.getSeries().get(0).getData());
        assertEquals(MONTHS, countChart.getXAxes().get(0).getCategorys());
        // With counts of at most 5, the count axis starts at 0 and carries the labels 0 to 4.
        assertEquals(Integer.valueOf(0), countChart.getYAxes().get(0).getMin());
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), countChart.getYAxes().get(0).getCategorys());
    }

    @Test
    void incomeChartsValueAxesReachAmountsAndCountsAboveFour() {
        PointLineChart amountChart = new PointLineChart();
        PointLineChart countChart = new PointLineChart();

        // Raising the last count to 35 leaves both y axes without a fixed maximum.
        new PointIncomeChartHelper().drawChart(amountChart, countChart, MONTHS, AMOUNTS, Arrays.asList(2, 0, 35));

        assertNull(amountChart.getYAxes().get(0).getMax());
        assertNull(countChart.getYAxes().get(0).getMax());
    }
}
