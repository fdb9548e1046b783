// Stand-in host's metadata reader: metadata/<formId>.json from the class path, and the entity types built from it.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Metadata {

    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private Metadata() {
    }

    /** The metadata of a form or entity, or null when none ships. */
    public static synchronized JSONObject get(String id) {
        if (!FORMS.containsKey(id)) {
            JSONObject json = null;
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in != null) {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    json = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            FORMS.put(id, json);
        }
        return FORMS.get(id);
    }

    /** The entity type: its fields and entries from its metadata, or a bare schema-less type. */
    public static synchronized DynamicObjectType entityType(String entity) {
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            type = new DynamicObjectType(entity);
            type.addProperty(new DynamicProperty("id", "long", null));
            JSONObject meta = get(entity);
            if (meta != null) {
                addFields(type, meta.getJSONObject("fields"));
                JSONObject entries = meta.getJSONObject("entries");
                if (entries != null) {
                    for (String key : entries.keySet()) {
                        DynamicObjectType row = new DynamicObjectType(key);
                        row.addProperty(new DynamicProperty("id", "long", null));
                        row.addProperty(new DynamicProperty("seq", "integer", null));
                        addFields(row, entries.getJSONObject(key));
                        type.addProperty(new DynamicProperty(key, "entry", row));
                    }
                }
            }
            TYPES.put(entity, type);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                type.addProperty(new DynamicProperty(f.getKey(), String.valueOf(f.getValue()), null));
            }
        }
    }
}
