// Stand-in for the platform, written from this project's calls.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** A list's filter panel is being set up: its common filter fields. */
public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
