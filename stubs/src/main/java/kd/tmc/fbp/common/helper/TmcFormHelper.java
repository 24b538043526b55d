// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;

/** Pages made on the server, without a client. */
public class TmcFormHelper {

    /** Opens the form with its plug-ins (a report form as a report, by its metadata); SessionManager finds it by the page id returned. */
    public static String createPage(String formId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        return FormView.open(param).getPageId();
    }
}
