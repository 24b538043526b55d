// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** The design of a field's place on a form: its caption, colour, tip and the field it shows. */
public class FieldAp extends ControlAp<FieldEdit> {
    private String id;
    private LocaleString name;
    private String backColor;
    private boolean fireUpdEvt;
    private Field field;
    private Tips ctlTips;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("id", id);
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("backColor", backColor);
        control.put("fireUpdEvt", fireUpdEvt);
        control.put("field", field == null ? null : field.createEditor());
        control.put("tips", ctlTips == null ? null : ctlTips.getContent().getLocaleValue());
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }
}
