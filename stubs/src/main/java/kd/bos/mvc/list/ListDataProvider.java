// Stand-in for the host platform's list data provider: the rows a list shows, one flat row per record holding its id
// and its value in each column (a column through an entry gives the first entry row's value).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;

public class ListDataProvider {

    private List<DynamicObject> records = new ArrayList<>();
    private Collection<String> columns = Collections.emptyList();

    /** Called by the list view: the records that passed the list's filters, and the list's columns. */
    void load(List<DynamicObject> records, Collection<String> columns) {
        this.records = records;
        this.columns = columns;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType type = new DynamicObjectType("list");
        type.addProperty(new DynamicProperty("id", "long", null));
        for (String column : columns) {
            type.addProperty(new DynamicProperty(column, "text", null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject record : records.subList(Math.min(start, records.size()), Math.min(start + limit, records.size()))) {
            DynamicObject row = new DynamicObject(type);
            row.set("id", record.getPkValue());
            for (String column : columns) {
                List<Object> values = Store.values(record, column, Collections.emptyMap());
                row.set(column, values.isEmpty() ? null : values.get(0));
            }
            rows.add(row);
        }
        return rows;
    }
}
