// Stand-in host's raw SQL bridge: runs SQL on an embedded H2 database over the store's records. Before the SQL runs,
// each table it names is created from the metadata that maps it ("table" and "columns" {field: column} of an
// entity, or "entryTables" {entry: {"table", "columns"}} for an entry, whose rows also carry the parent's id column)
// and filled from the store; after an UPDATE the changed values are written back to those records.
package kd.bos.host;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class SqlBridge {

    /** Reads a result set; may throw what JDBC throws. */
    public interface Handler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|join|update|into)\\s+([A-Za-z_][A-Za-z0-9_]*)");
    private static Map<String, Mapping> mappings;
    private static int seq;

    private SqlBridge() {
    }

    /** Runs a query with parameters and hands its result set to the handler. */
    public static <T> T query(String sql, Object[] params, Handler<T> handler) {
        synchronized (Store.class) {
            List<Mapping> tables = tables(sql);
            try (Connection c = open(tables); PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException("SQL failed: " + sql, e);
            }
        }
    }

    /** Runs a query and gives each row as a map of column label to value. */
    public static List<Map<String, Object>> queryMaps(String sql) {
        return query(sql, null, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** Runs an update statement once per parameter row and writes the changes back to the store. */
    public static int[] executeBatch(String sql, List<Object[]> paramsList) {
        synchronized (Store.class) {
            List<Mapping> tables = tables(sql);
            try (Connection c = open(tables)) {
                int[] counts;
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    for (Object[] params : paramsList) {
                        bind(ps, params);
                        ps.addBatch();
                    }
                    counts = ps.executeBatch();
                }
                // Only changed column values of rows whose id is already in the store are copied
                // back. Rows that the SQL inserts or deletes are lost when the in-memory database
                // closes, unlike a real database, where they would persist.
                for (Mapping m : tables) {
                    writeBack(c, m);
                }
                return counts;
            } catch (SQLException e) {
                throw new IllegalStateException("SQL failed: " + sql, e);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, sqlValue(params[i]));
        }
    }

    private static List<Mapping> tables(String sql) {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            names.add(m.group(1).toLowerCase());
        }
        List<Mapping> out = new ArrayList<>();
        for (String name : names) {
            Mapping mapping = mappings().get(name);
            if (mapping == null) {
                throw new IllegalStateException("no metadata maps table " + name);
            }
            out.add(mapping);
        }
        return out;
    }

    /** A fresh in-memory database holding the named tables, filled from the store. */
    private static Connection open(List<Mapping> tables) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:h2:mem:store" + (++seq) + ";MODE=MySQL");
        for (Mapping m : tables) {
            StringBuilder ddl = new StringBuilder("create table " + m.table + " (");
            List<String> cols = new ArrayList<>(m.columns.values());
            if (m.entry != null) {
                cols.add(0, m.parentColumn);
            }
            for (int i = 0; i < cols.size(); i++) {
                ddl.append(i == 0 ? "" : ", ").append(cols.get(i)).append(' ').append(i == 0 && m.entry != null ? "BIGINT" : m.sqlType(cols.get(i)));
            }
            try (Statement st = c.createStatement()) {
                st.execute(ddl.append(')').toString());
            }
            String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
            try (PreparedStatement ps = c.prepareStatement("insert into " + m.table + " (" + String.join(",", cols) + ") values (" + marks + ")")) {
                for (DynamicObject record : Store.table(m.entity).values()) {
                    for (DynamicObject row : m.rows(record)) {
                        int i = 1;
                        if (m.entry != null) {
                            ps.setObject(i++, record.getLong("id"));
                        }
                        for (String field : m.columns.keySet()) {
                            ps.setObject(i++, sqlValue(row.get(field)));
                        }
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
        }
        return c;
    }

    /** Writes the table's values back to the stored records (or entry rows) they came from, where they changed. */
    private static void writeBack(Connection c, Mapping m) throws SQLException {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject record : Store.table(m.entity).values()) {
            for (DynamicObject row : m.rows(record)) {
                byId.put(row.getLong("id"), row);
            }
        }
        String idColumn = m.columns.get("id");
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select * from " + m.table)) {
            while (rs.next()) {
                DynamicObject row = byId.get(rs.getLong(idColumn));
                if (row == null) {
                    continue;
                }
                for (Map.Entry<String, String> col : m.columns.entrySet()) {
                    Object now = rs.getObject(col.getValue());
                    Object was = sqlValue(row.get(col.getKey()));
                    if (now == null ? was != null : was == null || Store.compare(now, was) != 0) {
                        row.set(col.getKey(), Host.convert(row.getDynamicObjectType().getProperty(col.getKey()), now));
                    }
                }
            }
        }
    }

    private static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    /** The table mappings of every metadata file on the class path, by lower-case table name. */
    private static Map<String, Mapping> mappings() {
        if (mappings == null) {
            mappings = new HashMap<>();
            for (String id : metadataIds()) {
                JSONObject meta = Metadata.get(id);
                if (meta.getString("table") != null) {
                    add(new Mapping(id, null, meta.getString("table"), meta.getJSONObject("columns"), "fid"));
                }
                JSONObject entryTables = meta.getJSONObject("entryTables");
                if (entryTables != null) {
                    String parent = meta.getJSONObject("columns") != null && meta.getJSONObject("columns").getString("id") != null
                            ? meta.getJSONObject("columns").getString("id") : "fid";
                    for (String entry : entryTables.keySet()) {
                        JSONObject t = entryTables.getJSONObject(entry);
                        Mapping m = new Mapping(id, entry, t.getString("table"), t.getJSONObject("columns"), "fentryid");
                        m.parentColumn = parent;
                        add(m);
                    }
                }
            }
        }
        return mappings;
    }

    private static void add(Mapping m) {
        mappings.put(m.table.toLowerCase(), m);
    }

    private static List<String> metadataIds() {
        List<String> ids = new ArrayList<>();
        try {
            Enumeration<URL> roots = SqlBridge.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (name.startsWith("metadata/") && name.endsWith(".json")) {
                            ids.add(name.substring(9, name.length() - 5));
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.list(Paths.get(root.toURI()))) {
                        files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                                .forEach(n -> ids.add(n.substring(0, n.length() - 5)));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    /** One table: the entity (and entry) it holds, and its columns by field. */
    private static final class Mapping {
        final String entity;
        final String entry;
        final String table;
        final Map<String, String> columns = new LinkedHashMap<>();
        String parentColumn;

        Mapping(String entity, String entry, String table, JSONObject columns, String idColumn) {
            this.entity = entity;
            this.entry = entry;
            this.table = table;
            this.columns.put("id", idColumn);
            if (columns != null) {
                for (String field : columns.keySet()) {
                    this.columns.put(field, columns.getString(field));
                }
            }
        }

        List<DynamicObject> rows(DynamicObject record) {
            if (entry == null) {
                return java.util.Collections.singletonList(record);
            }
            DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
            return rows;
        }

        String sqlType(String column) {
            String field = null;
            for (Map.Entry<String, String> e : columns.entrySet()) {
                if (e.getValue().equalsIgnoreCase(column)) {
                    field = e.getKey();
                }
            }
            DynamicObjectType type = Metadata.entityType(entity);
            if (entry != null) {
                type = type.getProperty(entry) == null ? null : type.getProperty(entry).getItemType();
            }
            DynamicProperty p = "id".equals(field) || type == null ? null : type.getProperty(field);
            if ("id".equals(field) || p != null && (p.isReference() || "long".equals(p.getFieldType()))) {
                return "BIGINT";
            }
            switch (p == null ? "text" : p.getFieldType()) {
                case "decimal":
                    return "DECIMAL(38,10)";
                case "integer":
                    return "INT";
                case "date":
                    return "TIMESTAMP";
                default:
                    return "VARCHAR";
            }
        }
    }
}
