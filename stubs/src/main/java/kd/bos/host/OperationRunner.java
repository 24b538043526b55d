// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * Runs an entity's operation from its metadata ("operations": {key: {"type", "plugins", "set"}}): the
 * plug-ins' selectors; the validators (an exception fails the operation; an error message drops the
 * data entity it names, and the result is then not a success); then, on the data entities left, in
 * one transaction that a failure rolls back, the services' beginOperationTransaction and the built-in
 * action: the "set" values are set, then save (save, submit, audit, or any "set") or delete. The
 * success pks are those of the data entities that went through.
 */
public final class OperationRunner {
    private static final List<String> SAVING = Arrays.asList("save", "submit", "audit");

    private OperationRunner() {
    }

    public static OperationResult run(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        return run(opKey, entity, null, data, option);
    }

    /** The same on the objects of these pks, loaded with the plug-ins' selectors. */
    public static OperationResult runOnPks(String opKey, String entity, Object[] pks, OperateOption option) {
        return run(opKey, entity, pks, null, option);
    }

    private static OperationResult run(String opKey, String entity, Object[] pks, DynamicObject[] given,
            OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject meta = MetadataLoader.getMeta(entity);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
        String type = op == null ? opKey : op.getString("type");
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractValidator> validators = new ArrayList<>();
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        JSONArray plugins = op == null ? null : op.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            Object plugin = TypesContainer.createInstance(plugins.getString(i));
            if (plugin instanceof AbstractValidator) {
                AbstractValidator validator = (AbstractValidator) plugin;
                if (validator instanceof AbstractTmcBizOppValidator) {
                    prepare.getFieldKeys().addAll(((AbstractTmcBizOppValidator) validator).getSelector());
                }
                validators.add(validator);
            } else {
                AbstractOperationServicePlugIn service = (AbstractOperationServicePlugIn) plugin;
                service.setOption(opt);
                service.onPreparePropertys(prepare);
                services.add(service);
            }
        }
        DynamicObject[] data = given != null ? given : BusinessDataServiceHelper.load(entity,
                String.join(",", prepare.getFieldKeys()), new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});

        ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            extended[i] = new ExtendedDataEntity(data[i]);
        }
        List<DynamicObject> failed = new ArrayList<>();
        try {
            for (AbstractValidator validator : validators) {
                validator.setDataEntities(extended);
                validator.validate();
                validator.getErrorMessages().forEach(result::addError);
                validator.getErrorEntities().forEach(e -> failed.add(e.getDataEntity()));
            }
        } catch (RuntimeException e) {
            result.addError(e.getMessage());
            return result;
        }
        data = Arrays.stream(data).filter(d -> failed.stream().noneMatch(f -> f == d)).toArray(DynamicObject[]::new);
        if (data.length == 0 && !result.isSuccess()) {
            return result;
        }

        JSONObject set = op == null ? null : op.getJSONObject("set");
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(opKey, data);
                for (AbstractOperationServicePlugIn service : services) {
                    service.beginOperationTransaction(args);
                }
                for (DynamicObject obj : data) {
                    for (String field : set == null ? new ArrayList<String>() : set.keySet()) {
                        obj.set(field, set.get(field));
                    }
                    if ("delete".equals(type)) {
                        DataStore.delete(entity, obj.getPkValue());
                    } else if (set != null || SAVING.contains(type)) {
                        DataStore.save(obj);
                    }
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.getSuccessPkIds().clear();
                result.addError(e.getMessage());
            }
        }
        return result;
    }
}
