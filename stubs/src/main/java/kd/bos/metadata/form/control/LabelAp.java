// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/** The design of a label: its text, colour and font size. */
public class LabelAp extends ControlAp<Label> {
    private String foreColor;
    private LocaleString name;
    private int fontSize;

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("foreColor", foreColor);
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("fontSize", fontSize);
        return control;
    }
}
