// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** The data plug-in of a report list: it queries the rows and may make the columns. */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The columns of the list: the designed ones, unless the plug-in makes its own. */
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
