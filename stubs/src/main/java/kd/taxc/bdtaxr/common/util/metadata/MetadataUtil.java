// Stand-in for the tax base library's metadata helper: the field names of an entity, from its metadata.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class MetadataUtil {

    /** The entity's header field names joined by commas; "*" (every value held) for an entity with no metadata. */
    public static String getAllFieldString(String entity) {
        List<String> names = new ArrayList<>();
        for (DynamicProperty p : Metadata.entityType(entity).getProperties()) {
            if (!"entry".equals(p.getFieldType())) {
                names.add(p.getName());
            }
        }
        return names.size() > 1 ? String.join(",", names) : "*";
    }

    /** The header fields and the entries' fields ("entry.field") joined by commas; "*" for an entity with no metadata. */
    public static String getAllSubFieldString(String entity) {
        List<String> names = new ArrayList<>();
        for (DynamicProperty p : Metadata.entityType(entity).getProperties()) {
            if (p.getItemType() == null) {
                names.add(p.getName());
            } else {
                for (DynamicProperty sub : p.getItemType().getProperties()) {
                    names.add(p.getName() + "." + sub.getName());
                }
            }
        }
        return names.size() > 1 ? String.join(",", names) : "*";
    }
}
