// Stand-in for the host platform's entity property: a field (or entry) of an entity type and its default value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicProperty implements Serializable {

    private final String name;
    private final String fieldType;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String fieldType, DynamicObjectType itemType) {
        this.name = name;
        this.fieldType = fieldType;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    /** text, decimal, integer, long, date, boolean, combo, entry, or the id of a referenced entity (with [] when several are chosen). */
    public String getFieldType() {
        return fieldType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isReference() {
        switch (fieldType) {
            case "text": case "decimal": case "integer": case "long": case "date": case "boolean": case "combo": case "entry":
                return false;
            default:
                return true;
        }
    }

    public Object createDefault() {
        switch (fieldType) {
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            case "text": case "combo": return "";
            case "entry": return new DynamicObjectCollection(itemType, null);
            default: return null;
        }
    }

    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
