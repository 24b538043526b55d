// Stand-in for the platform, written from this project's calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp) {
        return createShowListForm(formId, isLookUp, 0, false);
    }

    /** f7Style 0 is the plain list; with isLookUp the list is a picker returning its selection. */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean isMulti) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.setBillFormId(formId);
        parameter.setLookUp(isLookUp);
        parameter.setMultiSelect(isMulti);
        return parameter;
    }
}
