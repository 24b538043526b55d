// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {
    /** Sets a value without propertyChanged and without marking the data changed. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.isDataChanged();
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        model.setDataChanged(changed);
    }

    /** Sets a value without propertyChanged, and shows it. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setValWithoutPropChgEvt(view, model, key, value, -1);
    }

    /** The same on an entry row (-1: the entry's current row). */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /** Makes the fields required, or not. */
    public static void registerMustInput(IFormView view, boolean mustInput, String... keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            if (edit != null) {
                edit.setMustInput(mustInput);
            }
        }
    }

    /** False, with a tip naming them, when any of the fields is empty. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean isCheckEntry, String... keys) {
        List<String> empty = new ArrayList<>();
        for (String key : keys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                IDataEntityProperty p = model.getProperty(key);
                empty.add(p == null ? key : p.getDisplayName().getLocaleValue());
            }
        }
        if (empty.isEmpty()) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请填写“%s”。", "TmcViewInputHelper_0", "tmc-fbp-common",
                String.join("、", empty)));
        return false;
    }
}
