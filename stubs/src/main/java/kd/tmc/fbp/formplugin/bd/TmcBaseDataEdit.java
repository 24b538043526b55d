// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.formplugin.bd;

import kd.bos.base.AbstractBasePlugIn;

/** The base of the treasury base data forms' plug-ins. */
public class TmcBaseDataEdit extends AbstractBasePlugIn {
    /** The number of the form's entity. */
    protected String getDataEntityName() {
        return getModel().getDataEntityType().getName();
    }

    /** The permission item the form's data is checked against: modifying it. */
    protected String getPermissionItem() {
        return "modify";
    }
}
