// Stand-in for the host platform's bill entity type: the entity's fields and entries as its metadata gives them.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class BillEntityType extends DynamicObjectType {

    public BillEntityType(String name) {
        super(name);
        for (DynamicProperty p : Metadata.entityType(name).getProperties()) {
            addProperty(p);
        }
    }
}
