// Stand-in for the host platform's IFormView: what a plug-in can do with the form the user sees.
package kd.bos.form;

public interface IFormView {
	void showMessage(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	void showErrorNotification(String msg);

	void showTipNotification(String msg);

	void showForm(FormShowParameter parameter);

	void updateView();

	FormShowParameter getFormShowParameter();

	IPageCache getPageCache();
}
