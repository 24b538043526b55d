// Stand-in for the platform, written from this project's calls.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.host.FormView;

/** The editor of a field (its key is the field's key). */
public class FieldEdit extends Control {
    private IDataModel model;

    /** Binds the editor to a model (by default the view's). */
    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model != null ? model : super.getModel();
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) view).setState(key, "mustinput", mustInput);
    }
}
