// Stand-in host's in-memory store: the records of every entity by id, and the query engine that the ORM helpers use.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long nextId = 1_300_000_000_000_000_000L;

    private Store() {
    }

    /** Empties the store (a fresh database). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized long newId() {
        return ++nextId;
    }

    /** The stored records of an entity by id, as kept (the raw SQL bridge writes updates back into them). */
    public static synchronized LinkedHashMap<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Saves the records: a record with id 0 gets the next id, entry rows too; the store keeps a copy. */
    public static synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            table(obj.getDynamicObjectType().getName()).put(obj.getLong("id"), copy(obj));
        }
        return objects;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    public static synchronized void delete(String entity, Collection<?> ids) {
        for (Object id : ids) {
            table(entity).remove(toLong(id));
        }
    }

    /** A copy of the stored record, its references read afresh from the store; null when there is none. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject obj = table(entity).get(toLong(id));
        return obj == null ? null : resolve(obj);
    }

    /** Copies of the records of an entity that pass the filters, in store order. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            DynamicObject r = resolve(obj);
            if (matches(r, filters, Collections.emptyMap())) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * The query: one flat row per record (per entry row when a selected path goes through an entry), holding the
     * selected paths under their names or aliases; a reference holds its id. No entity at all is an error, as on the
     * platform, whose query finds no metadata for it.
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        if (entity == null) {
            throw new IllegalArgumentException("no entity to query");
        }
        DynamicObjectType entityType = Metadata.entityType(entity);
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            if (f.equals("*")) {
                for (DynamicProperty p : Metadata.get(entity) == null ? new ArrayList<DynamicProperty>() : entityType.getProperties()) {
                    if (!"entry".equals(p.getFieldType())) {
                        fields.add(new String[]{p.getName(), p.getName()});
                    }
                }
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            rowType.addProperty(new DynamicProperty(f[1], "text", null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        if (fields.isEmpty()) {
            // "*" on a schema-less entity: every value the records hold
            Set<String> keys = new LinkedHashSet<>();
            for (DynamicObject stored : table(entity).values()) {
                for (String key : stored.getValues().keySet()) {
                    if (!(stored.get(key) instanceof DynamicObjectCollection)) {
                        keys.add(key);
                    }
                }
            }
            for (String key : keys) {
                fields.add(new String[]{key, key});
                rowType.addProperty(new DynamicProperty(key, "text", null));
            }
        }
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject obj = resolve(stored);
            String entry = null;
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                if (dot > 0 && obj.get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = f[0].substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                rows = Collections.singletonList(null);
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> bound = entry == null ? Collections.emptyMap() : Collections.singletonMap(entry, row);
                if (!matches(obj, filters, bound)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(rowType);
                for (String[] f : fields) {
                    List<Object> vs = f[0].startsWith("'") ? Collections.singletonList(f[0].substring(1, f[0].length() - 1)) : values(obj, f[0], bound);
                    out.set(f[1], vs.isEmpty() ? null : vs.get(0));
                }
                result.add(out);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** Sorts rows by an order string such as "number asc, id desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(p[0]), b.get(p[0]));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    /** Whether the record passes every filter; entries named in bound are read at their bound row only. */
    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject obj, QFilter f, Map<String, DynamicObject> bound) {
        boolean result = test(values(obj, f.getProperty(), bound), f.getCP(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean next = matches(obj, (QFilter) nest[1], bound);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The values at a property path: several when it goes through an entry that is not bound; a reference gives its id. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> cur = new ArrayList<>();
        cur.add(obj);
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                if ("id".equals(segs[i]) && !d.containsProperty("id")) {
                    next.add(d.getPkValue());
                    continue;
                }
                Object v = d.get(segs[i]);
                if (v instanceof DynamicObjectCollection) {
                    if (bound.containsKey(segs[i])) {
                        next.add(bound.get(segs[i]));
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else {
                    next.add(v);
                }
            }
            cur = next;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : cur) {
            out.add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
        }
        return out;
    }

    private static boolean test(List<Object> values, String cp, Object expected) {
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (test(v, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object v, String cp, Object expected) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return in(v, expected);
            case "not in":
                return v != null && !in(v, expected);
            case "like":
            case "ftlike":
                return v != null && expected != null && like(v.toString(), expected.toString());
            case "not like":
                return v != null && expected != null && !like(v.toString(), expected.toString());
            default:
                break;
        }
        if (v == null || expected == null) {
            return false;
        }
        int c = compare(v, expected);
        switch (cp) {
            case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("unsupported comparison: " + cp);
        }
    }

    private static boolean in(Object v, Object expected) {
        if (v == null || expected == null) {
            return false;
        }
        List<Object> items = new ArrayList<>();
        if (expected instanceof Collection) {
            items.addAll((Collection<?>) expected);
        } else if (expected.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(expected); i++) {
                items.add(Array.get(expected, i));
            }
        } else {
            items.add(expected);
        }
        for (Object item : items) {
            if (item != null && compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only '%' acts as a wildcard here. SQL LIKE also treats '_' as any single character, but this
     * code matches '_' literally.
     */
    private static boolean like(String v, String pattern) {
        List<String> parts = new ArrayList<>();
        for (String part : pattern.split("%", -1)) {
            parts.add(part.isEmpty() ? "" : Pattern.quote(part));
        }
        return Pattern.compile(String.join(".*", parts), Pattern.DOTALL).matcher(v).matches();
    }

    /** Compares two values the way the database would: numbers by value, dates by time, booleans as 1/0, else text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getLong("id");
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
    }

    /** A copy as stored: dates become timestamps, entries are copied row by row. */
    static DynamicObject copy(DynamicObject src) {
        DynamicObject out = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            out.set(e.getKey(), copyValue(e.getValue(), out));
        }
        return out;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            for (DynamicObject row : src) {
                rows.add(copy(row));
            }
            return rows;
        }
        return v;
    }

    /** A copy of a stored record whose references (in it and its entries) are read afresh from the store. */
    private static DynamicObject resolve(DynamicObject stored) {
        DynamicObject out = copy(stored);
        resolveRefs(out);
        return out;
    }

    private static void resolveRefs(DynamicObject obj) {
        for (Map.Entry<String, Object> e : new ArrayList<>(obj.getValues().entrySet())) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolveRefs(row);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicProperty p = obj.getDynamicObjectType().getProperty(e.getKey());
                String entity = p != null && p.isReference() ? p.getFieldType() : ref.getDynamicObjectType().getName();
                DynamicObject current = TABLES.containsKey(entity) ? TABLES.get(entity).get(ref.getLong("id")) : null;
                if (current != null) {
                    obj.set(e.getKey(), copy(current));
                }
            } else if (v != null && obj.getDynamicObjectType().getProperty(e.getKey()) != null
                    && obj.getDynamicObjectType().getProperty(e.getKey()).isReference()) {
                // a reference set by its id
                String entity = obj.getDynamicObjectType().getProperty(e.getKey()).getFieldType();
                DynamicObject current = TABLES.containsKey(entity) ? TABLES.get(entity).get(toLong(v)) : null;
                if (current != null) {
                    obj.set(e.getKey(), copy(current));
                }
            }
        }
    }

    /** The ids given as an array or a list. */
    public static List<Object> ids(Object[] ids) {
        return ids == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids));
    }
}
