// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.formplugin.dync;

import java.util.EventObject;

import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * A form acting as a list of an entity: its filter container "filtercontainerap" is set up
 * (filterContainerInit) and searched (filterSearchClickEvent); the subclass loads its grid in fillPageData.
 */
public abstract class AbstractTmcDyncListPlugin extends AbstractFormPlugin
        implements FilterContainerInitListener, SearchClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filter = getControl("filtercontainerap");
        filter.addFilterContainerInitListener(this);
        filter.addSearchClickListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
    }

    @Override
    public void search(SearchClickEvent event) {
        filterSearchClickEvent(event);
    }

    public void filterSearchClickEvent(SearchClickEvent event) {
    }

    protected abstract void fillPageData();

    protected abstract String getEntityName();
}
