// Stand-in for the host platform's grouped in-memory data set: sums per group of key fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups rows by key fields, in the order the groups first appear. finish gives one row per
 * group: the key fields, then each summed field under its own name (Long for integer and long
 * fields, else BigDecimal; null when all the group's values are null).
 */
public class GroupbyDataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<Integer> sums = new ArrayList<>();

    GroupbyDataSet(RowMeta rowMeta, List<Object[]> rows, String[] fields) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.keys = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keys[i] = rowMeta.getFieldIndex(fields[i]);
        }
    }

    public GroupbyDataSet sum(String field) {
        sums.add(rowMeta.getFieldIndex(field));
        return this;
    }

    public DataSet finish() {
        int width = keys.length + sums.size();
        String[] names = new String[width];
        DataType[] types = new DataType[width];
        for (int i = 0; i < width; i++) {
            int col = i < keys.length ? keys[i] : sums.get(i - keys.length);
            DataType t = rowMeta.getDataType(col);
            names[i] = rowMeta.getFieldName(col);
            types[i] = i < keys.length ? t : t == DataType.IntegerType || t == DataType.LongType ? DataType.LongType : DataType.BigDecimalType;
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] key = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                key[i] = row[keys[i]];
            }
            Object[] out = groups.get(Arrays.asList(key));
            if (out == null) {
                out = Arrays.copyOf(key, width);
                groups.put(Arrays.asList(key), out);
            }
            for (int i = 0; i < sums.size(); i++) {
                BigDecimal v = (BigDecimal) DataType.BigDecimalType.convert(row[sums.get(i)]);
                if (v != null) {
                    BigDecimal acc = (BigDecimal) out[keys.length + i];
                    out[keys.length + i] = acc == null ? v : acc.add(v);
                }
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] out : groups.values()) {
            for (int i = keys.length; i < width; i++) {
                out[i] = types[i].convert(out[i]);
            }
            result.add(out);
        }
        return new DataSet(new RowMeta(names, types), result);
    }
}
