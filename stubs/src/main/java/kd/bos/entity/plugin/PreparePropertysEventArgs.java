// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields an operation loads its data with; plug-ins add theirs. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
