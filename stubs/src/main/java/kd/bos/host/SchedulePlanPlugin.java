// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The platform's schedule plan form (sch_schedule) opened by a business: a new plan takes the name it is
 * given ("schedulename"), and its first save makes its job (sch_job) from the parameters "tasknumber",
 * "taskname", "executor" (run by) and "taskdefineid" (the task definition).
 */
public class SchedulePlanPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("name", getView().getFormShowParameter().getCustomParam("schedulename"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!"save".equals(((FormOperate) args.getSource()).getOperateKey()) || getModel().getValue("job") != null) {
            return;
        }
        FormShowParameter p = getView().getFormShowParameter();
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
        job.set("number", p.getCustomParam("tasknumber"));
        job.set("name", p.getCustomParam("taskname"));
        job.set("runbyuser", p.getCustomParam("executor"));
        job.set("taskclassname", p.getCustomParam("taskdefineid"));
        SaveServiceHelper.save(new DynamicObject[] {job});
        getModel().setValue("job", job.getPkValue());
    }
}
