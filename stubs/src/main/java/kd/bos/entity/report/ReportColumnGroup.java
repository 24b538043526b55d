// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** A header over several columns. */
public class ReportColumnGroup extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private List<AbstractReportColumn> children = new ArrayList<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
