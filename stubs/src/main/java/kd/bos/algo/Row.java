// Stand-in for the host platform's in-memory data set row: values read by field name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a DataSet. The typed getters convert the value; null stays null; an unknown field is an error. */
public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    /** The value's toString. */
    public String getString(String field) {
        return (String) DataType.StringType.convert(get(field));
    }

    public Long getLong(String field) {
        return (Long) DataType.LongType.convert(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(field));
    }

    public Date getDate(String field) {
        return (Date) DataType.DateType.convert(get(field));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(rowMeta.getFieldName(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
