// Stand-in for the platform, written from this project's calls.
package kd.bos.form.plugin;

import java.util.List;

/** A view's service that calls its plug-ins' events (IFormView.getService(FormViewPluginProxy.class)). */
public class FormViewPluginProxy {
    private final List<AbstractFormPlugin> plugins;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    /** The view's plug-ins, in the order they are called. */
    public List<AbstractFormPlugin> getPlugIns() {
        return plugins;
    }
}
