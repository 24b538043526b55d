// Stand-in for the platform, written from this project's calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.Control;

/** The list of a report form: its columns (none designed here; the report's data plug-in makes them). */
public class ReportList extends Control {
    private final List<AbstractReportColumn> columns = new ArrayList<>();

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
