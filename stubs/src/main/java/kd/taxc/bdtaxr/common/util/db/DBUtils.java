// Stand-in for the tax base library's raw SQL helpers: SQL runs on the host's embedded database over the store.
package kd.taxc.bdtaxr.common.util.db;

import java.util.List;
import java.util.Map;

import kd.bos.host.SqlBridge;

public class DBUtils {

    /** The rows of a query, each a map of column label (as the database gives it) to value. */
    public static List<Map<String, Object>> query(String sql) {
        return SqlBridge.queryMaps(sql);
    }

    /** Runs an update once per parameter row; the changes are written back to the store's records. */
    public static void executeBatch(String sql, List<Object[]> params) {
        SqlBridge.executeBatch(sql, params);
    }
}
