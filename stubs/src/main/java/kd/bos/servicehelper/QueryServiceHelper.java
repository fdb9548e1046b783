// Stand-in for the host platform's query service: flat query rows from the in-memory store, as a collection or as an
// in-memory DataSet.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Each method delegates to Store; queryOne keeps only the first row and gives null when none
 * match. queryDataSet maps a column's first value's class to a DataType: Long, Integer or Short,
 * BigDecimal, Double or Float as decimal, Boolean, Date, and anything else as text.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Store.query(entityName, selectFields, filters, orderBys);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get(entityName, pk) != null;
    }

    /** The query's rows as a DataSet; a column's type is that of its first non-null value (text when all are null). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, orderBys);
        List<DynamicProperty> props = rows.getDynamicObjectType().getProperties();
        String[] names = new String[props.size()];
        DataType[] types = new DataType[props.size()];
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(props.get(i).getName());
                if (types[i] == null && values[i] != null) {
                    types[i] = typeOf(values[i]);
                }
            }
            data.add(values);
        }
        for (int i = 0; i < names.length; i++) {
            names[i] = props.get(i).getName();
            types[i] = types[i] == null ? DataType.StringType : types[i];
        }
        Input input = new CollectionInput(RowMetaFactory.createRowMeta(names, types), data);
        return Algo.create(algoKey).createDataSet(new Input[]{input});
    }

    private static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer || v instanceof Short) {
            return DataType.IntegerType;
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        return v instanceof Date ? DataType.DateType : DataType.StringType;
    }
}
