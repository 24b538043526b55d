// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;

/** An operation service: its selector is loaded, then process runs on the data before the built-in action. */
public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {

    /** The fields the service reads; a new list that callers add to. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    /** The operation's variables, from its OperateOption. */
    public Map<String, String> getOperationVariable() {
        return getOption() == null ? new HashMap<>() : getOption().getVariables();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(getSelector());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        process(e.getDataEntities());
    }
}
