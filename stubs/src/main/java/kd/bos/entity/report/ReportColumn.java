// Stand-in for the host platform's report column: the field it shows and whether it is hidden.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {

    private final String fieldKey;
    private boolean hide;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
