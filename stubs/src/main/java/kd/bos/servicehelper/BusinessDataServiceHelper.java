// Stand-in for the host platform's business data service: whole records loaded from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.entityType(entityName));
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        for (Object pk : pkArray) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null && seen.add(obj.getPkValue())) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * The selectProperties argument is ignored in this stub, which gives whole records from the
     * store, unlike the platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = Store.find(entityName, filters);
        Store.sort(list, orderBy);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    /**
     * Here too selectProperties is ignored and the whole record comes back.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = Store.find(entityName, filters);
        return list.isEmpty() ? null : list.get(0);
    }
}
