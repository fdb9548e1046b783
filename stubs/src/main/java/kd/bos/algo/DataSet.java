// Stand-in for the host platform's in-memory data set: rows read once, and copied, unioned, filtered, selected and grouped.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Rows laid out by a RowMeta. Reading (next, or iterating) consumes the rows; copy, union,
 * filter, select, groupBy, count and isEmpty work on the rows not yet read and leave them unread.
 */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;
    private boolean closed;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return !remaining().isEmpty();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    public void close() {
        closed = true;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** A new DataSet of the rows not yet read. */
    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(remaining()));
    }

    /** This DataSet's rows followed by the other's, under this RowMeta; both must have as many fields. */
    public DataSet union(DataSet other) {
        if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("union of data sets with different fields");
        }
        List<Object[]> all = new ArrayList<>(remaining());
        for (Object[] row : other.remaining()) {
            Object[] values = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                values[i] = rowMeta.getDataType(i).convert(row[i]);
            }
            all.add(values);
        }
        return new DataSet(rowMeta, all);
    }

    /** The rows for which the condition (see Expr) is true; false and unknown (null) drop the row. */
    public DataSet filter(String expression) {
        Expr.Node cond = Expr.condition(expression, rowMeta);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : remaining()) {
            if (Boolean.TRUE.equals(cond.eval(row))) {
                kept.add(row);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** Comma-separated items, each a field, a 'literal', a number or cast(expr as Type), with an optional [as] alias. */
    public DataSet select(String fields) {
        List<Expr.Item> items = Expr.items(fields, rowMeta);
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).alias;
            types[i] = items.get(i).node.type;
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : remaining()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = types[i].convert(items.get(i).node.eval(row));
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rowMeta, new ArrayList<>(remaining()), fields);
    }

    /** The number of rows whose field is not null, or of its distinct non-null values. */
    public int count(String field, boolean distinct) {
        int index = rowMeta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] row : remaining()) {
            if (row[index] != null && (!distinct || seen.add(row[index]))) {
                n++;
            }
        }
        return n;
    }

    private List<Object[]> remaining() {
        if (closed) {
            throw new IllegalStateException("data set is closed");
        }
        return rows.subList(cursor, rows.size());
    }
}
