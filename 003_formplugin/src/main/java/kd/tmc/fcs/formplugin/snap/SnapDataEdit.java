/*
 * Shows the rows stored in a snapshot record as read-only text. After binding, the "snap_tag"
 * field value is uncompressed as UTF-8 and deserialized from Base64 into a list of rows. Each
 * non-empty row is written as one paragraph into the "snapdata" rich text editor.
 */
package kd.tmc.fcs.formplugin.snap;

import java.util.EventObject;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.util.GzipUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 快照数据查看
 */
public class SnapDataEdit extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SnapDataEdit.class);

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        //显示快照数据
        showSnapData();
        //设置字段值未改变
        getModel().setDataChanged(Boolean.FALSE);

    }

    /**
     * 显示快照数据
     */
    private void showSnapData() {

        StringBuilder builder =new StringBuilder();

        String compressedSnap =(String)getModel().getValue("snap_tag");
        // The catch only logs. A failure partway through keeps the paragraphs already appended. A
        // failure before the loop, such as a null or undecodable field value, leaves the editor
        // empty.
        try {
        String snapBase64 = GzipUtils.uncompress(compressedSnap,"UTF-8");
        List<Row> rows =(List<Row>) SerializationUtils.deSerializeFromBase64(snapBase64);
            for (Row row : rows) {
                if(EmptyUtil.isNoEmpty(row)){
                    String rowVal ="<p>"+row.toString()+"</p>\n";
                    builder.append(rowVal);
                }
            }
        }catch (Exception ex){
            logger.error("解析快照数据错误：",ex);
        }

        RichTextEditor editor =getControl("snapdata");
        editor.setText(builder.toString());

    }

}
