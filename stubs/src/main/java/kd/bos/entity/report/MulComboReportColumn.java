// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.report;

/** A column of a multi-select combo field (values joined with commas). */
public class MulComboReportColumn extends ComboReportColumn {
    private static final long serialVersionUID = 1L;
}
