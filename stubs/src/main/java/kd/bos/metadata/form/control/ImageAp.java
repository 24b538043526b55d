// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** The design of an image: its picture and the one shown on hover. */
public class ImageAp extends ControlAp<Control> {
    private String imageKey;
    private String imageHoverKey;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setImageHoverKey(String imageHoverKey) {
        this.imageHoverKey = imageHoverKey;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("imageKey", imageKey);
        control.put("imageHoverKey", imageHoverKey);
        return control;
    }
}
