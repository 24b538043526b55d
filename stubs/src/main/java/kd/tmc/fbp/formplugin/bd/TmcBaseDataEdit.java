// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.formplugin.bd;

import kd.bos.base.AbstractBasePlugIn;

/** The base of the treasury base data forms' plug-ins. */
public class TmcBaseDataEdit extends AbstractBasePlugIn {
}
