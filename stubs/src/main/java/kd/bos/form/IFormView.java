// Stand-in for the host platform's form view: what a plug-in asks of the open page.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

/**
 * This stub declares only part of the platform's form view interface, whose real IFormView has
 * many more methods, so code built against it sees a subset of what the platform offers.
 */
public interface IFormView {

    IDataModel getModel();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getPageId();

    IFormView getParentView();

    IPageCache getPageCache();

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                     Map<Integer, String> btnNameMaps);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                     Map<Integer, String> btnNameMaps, String customValue);

    void showOperationResult(OperationResult result);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void refresh();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    <T> T getService(Class<T> type);
}
