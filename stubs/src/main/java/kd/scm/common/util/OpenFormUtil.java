// Stand-in for the vendor SCM library's OpenFormUtil: opens a bill in a form, in the status and the way asked.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenFormUtil {
	private OpenFormUtil() {
	}

	public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status, ShowType showType,
			Map<String, Object> params, CloseCallBack callBack) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pkId);
		parameter.setStatus(OperationStatus.valueOf(status.name()));
		parameter.getOpenStyle().setShowType(showType);
		if (params != null) {
			parameter.setCustomParams(params);
		}
		if (callBack != null) {
			parameter.setCloseCallBack(callBack);
		}
		view.showForm(parameter);
	}
}
