// Stand-in for the host platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, Object[] pks) {
        Store.delete(type.getName(), Store.ids(pks));
        return pks.length;
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Store.find(entityName, filters)) {
            ids.add(obj.getPkValue());
        }
        Store.delete(entityName, ids);
        return ids.size();
    }
}
