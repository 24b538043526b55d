/*
 * Hides the expression tab page when the form is opened with the custom parameter hiddenexpression
 * equal to the string "true"; any other value or none leaves it visible.
 */
package kd.tmc.fcs.formplugin.condition;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CtrlConditionPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String hiddenExpression = (String) this.getView().getFormShowParameter().getCustomParam("hiddenexpression");
        if ("true".equals(hiddenExpression)) {
            getView().setVisible(Boolean.FALSE, new String[]{"tabpageap_expression"});
        }
    }
}
