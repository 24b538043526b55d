// Stand-in for the platform, written from this project's calls.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** An open form as its plug-ins see it (the stand-in's is kd.bos.host.FormView). */
public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    OperationResult invokeOperation(String operateKey);

    void download(String url);

    void openUrl(String url);

    IFormView getViewNoPlugin(String pageId);

    void createControlIndex(java.util.List<Control> items);

    void updateControlMetadata(String key, java.util.Map<String, Object> controlMeta);

    /** A service of the view (FormViewPluginProxy: the one that calls its plug-ins). */
    <T> T getService(Class<T> serviceClass);

    /** The id of the form's entity. */
    String getEntityId();
}
