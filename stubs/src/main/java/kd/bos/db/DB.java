// Stand-in for the host platform's raw database access: SQL runs on the host's embedded database over the store.
package kd.bos.db;

import kd.bos.host.SqlBridge;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return SqlBridge.query(sql, params, handler);
    }
}
