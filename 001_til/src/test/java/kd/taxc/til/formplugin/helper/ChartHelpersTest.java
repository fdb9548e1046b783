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
    private static final List<BigDecimal> AMOUNTS = Arrays.asList(new BigDecimal("12.50"), new BigDecimal("0.40"), new BigDecimal("3"));

    @Test
    void transferOutChartDrawsOneSeriesOverTheMonthsWithValuesUnderOneBlank() {
        PointLineChart chart = new PointLineChart();

        new IncomeOutTotalChartHelper().drawChart(chart, MONTHS, AMOUNTS);

        assertEquals(AxisType.category, chart.getXAxes().get(0).getType());
        assertEquals(MONTHS, chart.getXAxes().get(0).getCategorys());
        assertEquals(AxisType.value, chart.getYAxes().get(0).getType());
        assertEquals(1, chart.getSeries().size());
        assertEquals("进项转出税额", chart.getSeries().get(0).getName());
        assertEquals(Arrays.asList(new BigDecimal("12.50"), null, new BigDecimal("3")), chart.getSeries().get(0).getData());
        assertEquals(new BigDecimal("0.40"), AMOUNTS.get(1));
    }

    @Test
    void incomeChartsDrawAmountsAndCountsOnAPinnedAxis() {
        PointLineChart amountChart = new PointLineChart();
        PointLineChart countChart = new PointLineChart();

        new PointIncomeChartHelper().drawChart(amountChart, countChart, MONTHS, AMOUNTS, Arrays.asList(2, 0, 5));

        assertEquals(Arrays.asList(new BigDecimal("12.50"), null, new BigDecimal("3")), amountChart.getSeries().get(0).getData());
        assertEquals(Arrays.asList(2, null, 5), countChart.getSeries().get(0).getData());
        assertEquals(MONTHS, countChart.getXAxes().get(0).getCategorys());
        assertEquals(Integer.valueOf(0), countChart.getYAxes().get(0).getMin());
        assertEquals(Integer.valueOf(4), countChart.getYAxes().get(0).getMax());
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), countChart.getYAxes().get(0).getCategorys());
    }
}
