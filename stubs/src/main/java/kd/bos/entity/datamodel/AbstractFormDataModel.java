// Stand-in for the host platform's form data model: the form's record, field setting with change events, entry rows
// and the row the person is on.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class AbstractFormDataModel implements IDataModel {

    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> changeListener;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> changeListener) {
        this.dataEntity = dataEntity;
        this.changeListener = changeListener;
    }

    /** Puts a loaded record in the model (opening a saved bill). */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry that holds the field, or null for a header field. */
    private String entryOf(String key) {
        if (dataEntity.getDynamicObjectType().getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p.getItemType() != null && p.getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
        int row = rowIndex < 0 ? 0 : rowIndex;
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        if (target == null) {
            return;
        }
        DynamicProperty p = target.getDynamicObjectType().getProperty(key);
        Object newValue = Host.convert(p, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        dataChanged = true;
        boolean unchanged = oldValue == null ? newValue == null : newValue != null && Store.compare(oldValue, newValue) == 0;
        // as on the platform, a value set again unchanged raises no change event
        if (initDepth == 0 && changeListener != null && p != null && !unchanged) {
            ChangeData change = new ChangeData(rowIndex < 0 ? 0 : rowIndex, target, oldValue, newValue);
            changeListener.accept(new PropertyChangedArgs(this, p, new ChangeData[]{change}));
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** The entry's rows from start up to (not including) end. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        return getEntryEntity(entryKey).subList(start, end).toArray(new DynamicObject[0]);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /** The row the person is on (the first until they move to another). */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return getEntryEntity(entryKey).isEmpty() ? -1 : currentRows.getOrDefault(entryKey, 0);
    }

    /** The person moves to a row of the entry. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        List<Integer> created = new ArrayList<>();
        beginInit();
        try {
            for (Object[] values : setter.getRows()) {
                int row = createNewEntryRow(entryKey);
                // the setter's fields are the entry's own (its "id" is the row's, not the header's)
                DynamicObject rowData = getEntryEntity(entryKey).get(row);
                for (int i = 0; i < values.length && i < setter.getFields().size(); i++) {
                    String field = setter.getFields().get(i);
                    rowData.set(field, Host.convert(rowData.getDynamicObjectType().getProperty(field), values[i]));
                }
                created.add(row);
            }
        } finally {
            endInit();
        }
        return created.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
