// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** A search in a filter container: the fast filters and the filter of each field searched on. */
public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> fastQFilters;
    private final Map<String, QFilter> fieldFilters;

    public SearchClickEvent(Object source, List<QFilter> fastQFilters, Map<String, QFilter> fieldFilters) {
        super(source);
        this.fastQFilters = fastQFilters;
        this.fieldFilters = fieldFilters;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    /** The filter on a field, or null when the search has none on it. */
    public QFilter getQFilter(String fieldName) {
        return fieldFilters.get(fieldName);
    }
}
