// Stand-in for the host platform's list column of a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key) {
        super(key);
    }
}
