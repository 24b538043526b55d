// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;

/** A filter panel: set up when the form is bound, searched by the user (FormView.search). */
public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public List<FilterContainerInitListener> getInitListeners() {
        return initListeners;
    }

    public List<SearchClickListener> getSearchListeners() {
        return searchListeners;
    }
}
