// Stand-in for the host platform's import plug-in contract; the defaults let each row through to the standard import.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.ImportLogger.ImportLog;

public interface IImportPlugin {

    default void init(Map<String, Object> importParams) {
    }

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return true;
    }

    /** Null lets the host save the row itself. */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return null;
    }

    /** The type of the bill form the rows are imported into. */
    default BillEntityType getImportMainEntityType(String billFormId) {
        return new BillEntityType(billFormId);
    }

    default void afterImportData(List<Object> pkIds, List<ImportLog> importlogs) {
    }
}
