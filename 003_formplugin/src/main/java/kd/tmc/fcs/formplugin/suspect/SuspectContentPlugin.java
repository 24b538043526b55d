/*
 * Shows the suspect description of the suspect record whose key arrives as the pkId custom param,
 * in the content HTML control. Only the first suspect entry row's description is shown. Plain text
 * has its line breaks turned into <br/>, while text that contains a closing table tag is shown as
 * it is.
 */
package kd.tmc.fcs.formplugin.suspect;

import java.util.EventObject;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 信息详情插件
 */
public class SuspectContentPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static Log logger = LogFactory.getLog(SuspectContentPlugin.class);

    /**
     * 信息内容
     */
    private static final String CONTENT = "content";

    private static final String CONTENTENTITY = "fcs_suspectbill";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // pkId is cast to String and parsed, so a non-numeric value throws NumberFormatException.
        Long messageId = Long.valueOf((String) customParams.get("pkId"));
        DynamicObject messageObject = BusinessDataServiceHelper.loadSingle(messageId, CONTENTENTITY);
        // If no record is found, the control is left empty and only a log line is written.
        if (messageObject == null) {
            logger.info("MessageContentPlugin, message is null");
            return;
        }
        Html html = this.getView().getControl(CONTENT);
        DynamicObjectCollection suspectentry = messageObject.getDynamicObjectCollection("suspectentry");
        String suspectdescribe = null;
        if (suspectentry.size() > 0){
            suspectdescribe = suspectentry.get(0).getString("suspectdescribe");
        }
        if (suspectdescribe != null) {
            // Text with </table> is taken as ready markup. Otherwise each CRLF or LF becomes one
            // <br/>, because \r\n is tried first; for example, "a\r\nb" becomes "a<br/>b".
            if (!suspectdescribe.contains("</table>")) {
                // 换行处理
                Pattern pattern = Pattern.compile("(\r\n|\n)");
                Matcher matcher = pattern.matcher(suspectdescribe);
                if (matcher.find()) {
                    suspectdescribe = matcher.replaceAll("<br/>");
                }
            }
            html.setConent(suspectdescribe);
        }
    }

}
