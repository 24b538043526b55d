// Stand-in for the platform, written from this project's calls.
package kd.bos.list.plugin;

import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A list plug-in: besides the form events, the list's filter and hyperlink clicks. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void entryHyperLinkClick(EntryHyperLinkClickEvent evt) {
    }
}
