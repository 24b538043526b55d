// Stand-in for the platform, written from this project's calls.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

/** Opens a report; plug-ins added here run on the report besides those of its metadata. */
public class ReportShowParameter extends FormShowParameter {
    private final List<String> custPlugins = new ArrayList<>();

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }
}
