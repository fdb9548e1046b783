// Stand-in for the host platform's vertical alignment of a chart title.
package kd.bos.form.chart;

public enum YAlign {
    top
}
