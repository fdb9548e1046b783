// Stand-in for the host platform's operation service: runs an entity's operation through the host's pipeline.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class OperationServiceHelper {

    /** The records are given, or their primary keys (then read from the store). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntitiesOrPks, OperateOption option) {
        List<DynamicObject> data = new ArrayList<>();
        for (Object o : dataEntitiesOrPks) {
            DynamicObject obj = o instanceof DynamicObject ? (DynamicObject) o : Store.get(entityNumber, o);
            if (obj != null) {
                data.add(obj);
            }
        }
        return Operations.execute(operationKey, entityNumber, data.toArray(new DynamicObject[0]), option);
    }
}
