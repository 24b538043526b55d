// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

/** The base of the treasury lists' plug-ins. */
public class AbstractTmcListPlugin extends AbstractListPlugin {
}
