// Stand-in for the host platform's entry to in-memory data sets: builds a DataSet from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Named after its caller; createDataSet reads the inputs' rows into a DataSet. */
public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /**
     * One DataSet of all the inputs' rows, in order, laid out by the first input's RowMeta. Each
     * value is converted to its column's type; a row of the wrong length is an error.
     */
    public DataSet createDataSet(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException(name + ": no input");
        }
        RowMeta meta = inputs[0].getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            if (input.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException(name + ": inputs differ in their fields");
            }
            for (Object[] row : input.getRows()) {
                if (row.length != meta.getFieldCount()) {
                    throw new IllegalArgumentException(name + ": row of " + row.length + " values for " + meta.getFieldCount() + " fields");
                }
                Object[] values = new Object[row.length];
                for (int i = 0; i < row.length; i++) {
                    values[i] = meta.getDataType(i).convert(row[i]);
                }
                rows.add(values);
            }
        }
        return new DataSet(meta, rows);
    }
}
