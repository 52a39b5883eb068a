// Stand-in for the host platform's IFormView: what a plug-in can do with the form the user sees (stub.FormView
// records it).
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	<T extends Control> T getControl(String key);

	/** The control of a field on one entry row. */
	<T extends Control> T getFlexControl(String key, int rowIndex);

	FormShowParameter getFormShowParameter();

	IPageCache getPageCache();

	String getEntityId();

	String getPageId();

	void showMessage(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	void showErrorNotification(String msg);

	void showTipNotification(String msg);

	void showTipNotification(String msg, int milliseconds);

	void showLoading(LocaleString text);

	void hideLoading();

	/** The user downloads the file at the url. */
	void download(String url);

	void showSuccessNotification(String msg);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

	/** A confirm box whose answer no plug-in waits for. */
	void showConfirm(String msg, MessageBoxOptions options);

	void showForm(FormShowParameter parameter);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView();

	void updateView(String key);

	/** Shows the current values of one row of an entry. */
	void updateView(String key, int row);

	/** A confirm box with a title. */
	void showConfirm(String title, String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

	/** Sends the actions this form has pending to the client through another form. */
	void sendFormAction(IFormView view);

	OperationResult invokeOperation(String operateKey);

	OperationResult invokeOperation(String operateKey, OperateOption option);

	void returnDataToParent(Object data);

	void close();
}
