// Stand-in for the platform, written from this project's calls.
package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The opener's plug-in and the action id under which a closed form's return data reaches it. */
public class CloseCallBack {
    private final AbstractFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
