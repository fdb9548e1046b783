// Stand-in for the host platform's chart sides (margins, grid).
package kd.bos.form.chart;

public enum Position {
    left, right, top
}
