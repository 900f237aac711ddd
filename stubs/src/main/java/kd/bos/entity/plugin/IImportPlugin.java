/*
 * Stand-in for the host platform: a plug-in of the data import. Each row (a property map) is
 * offered to beforeImportData, which may drop it by returning false; afterImportData gets the
 * primary key of each row once it is stored. Both do nothing by default.
 */
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger.ImportLog;

public interface IImportPlugin {

    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importLogs) {
        return true;
    }

    default void afterImportData(List<Object> pkIds, List<ImportLog> importLogs) {
    }
}
