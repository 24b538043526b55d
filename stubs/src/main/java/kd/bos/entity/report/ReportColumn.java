// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.report;

/** A column showing a field of the report's data: its key, type (text, amount, basedata, ...) and visibility. */
public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private String fieldType;
    private boolean hide;
    private String currencyField;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /** An amount column's currency field. */
    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }
}
