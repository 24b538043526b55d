// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** A form's design: its controls. */
public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
