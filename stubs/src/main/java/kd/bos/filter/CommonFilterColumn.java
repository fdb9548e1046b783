// Stand-in for the host platform's common (always shown) filter column.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    private boolean multi = true;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
