// Stand-in for the tax base library's save task: saves the given records into the store when it runs.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PartitionSaveTask implements Runnable {

    private final List<DynamicObject> dataEntities;

    public PartitionSaveTask(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }

    @Override
    public void run() {
        SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
    }
}
