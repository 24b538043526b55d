// Stand-in for the platform, written from this project's calls.
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;

/** An entry shown as cards: a card's children get their own properties and visibility ("child#row" states). */
public class CardEntry extends EntryGrid {
    /** Properties of the children of a card, by child key (e.g. {"backcard": {"bc": "#fff"}}). */
    public void setCustomProperties(String entryKey, int row, Map<String, Object> props) {
        props.forEach((child, value) -> ((FormView) view).setState(child + "#" + row, "props", value));
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            ((FormView) view).setState(k + "#" + row, "visible", visible);
        }
    }
}
