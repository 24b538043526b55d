// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.MetadataLoader;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.report.ReportListAp;

/** The designer's metadata. A form's metadata id is its number here (metadata/&lt;number&gt;.json). */
public class MetadataDao {

    /** The metadata id of the form, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MetadataLoader.exists(number) ? number : null;
    }

    /** The form's design: a control a "controls" entry, a ReportList with the form's "reportPlugin". */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        JSONObject meta = MetadataLoader.getMeta(id);
        FormMetadata form = new FormMetadata();
        JSONObject controls = meta.getJSONObject("controls");
        for (String key : controls == null ? new JSONObject().keySet() : controls.keySet()) {
            ControlAp<?> ap;
            if ("ReportList".equals(controls.getString(key))) {
                ap = new ReportListAp();
                ((ReportListAp) ap).setReportPlugin(meta.getString("reportPlugin"));
            } else {
                ap = new ControlAp<>();
            }
            ap.setKey(key);
            form.getItems().add(ap);
        }
        return form;
    }
}
