// Stand-in for the host platform's metadata service.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }
}
