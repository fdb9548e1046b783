// Stand-in for the host platform's chart point label: whether it shows, and its colour.
package kd.bos.form.chart;

public class Label {

    private boolean show;
    private String color;

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "label(show=" + show + ", color=" + color + ")";
    }
}
