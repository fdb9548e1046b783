// Stand-in for the host platform's result set handler: reads a raw query's result.
package kd.bos.db;

import java.sql.ResultSet;

import kd.bos.host.SqlBridge;

@FunctionalInterface
public interface ResultSetHandler<T> extends SqlBridge.Handler<T> {

    @Override
    T handle(ResultSet rs) throws Exception;
}
