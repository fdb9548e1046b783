// Stand-in for the host platform's report list model: the report's rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    int getRowCount();

    DynamicObject getRowData(int row);
}
