// Stand-in for the host platform's entity metadata cache.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }
}
