// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field's design. */
public class ComboItem {
    private int seq;
    private String value;
    private LocaleString caption;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("seq", seq);
        map.put("value", value);
        map.put("caption", caption == null ? null : caption.getLocaleValue());
        return map;
    }
}
