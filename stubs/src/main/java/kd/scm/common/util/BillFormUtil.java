// Stand-in for the vendor SCM library's BillFormUtil: builds the parameters to open a form or a bill.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class BillFormUtil {
	private BillFormUtil() {
	}

	public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, ?> params,
			CloseCallBack closeCallBack, ShowType showType) {
		FormShowParameter parameter = new FormShowParameter();
		fill(parameter, formId, params, closeCallBack, showType);
		return parameter;
	}

	public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status,
			Object pkId, Map<String, ?> params, CloseCallBack closeCallBack) {
		BillShowParameter parameter = new BillShowParameter();
		fill(parameter, formId, params, closeCallBack, showType);
		parameter.setStatus(status);
		parameter.setPkId(pkId);
		return parameter;
	}

	private static void fill(FormShowParameter parameter, String formId, Map<String, ?> params,
			CloseCallBack closeCallBack, ShowType showType) {
		parameter.setFormId(formId);
		if (params != null) {
			params.forEach(parameter::setCustomParam);
		}
		parameter.setCloseCallBack(closeCallBack);
		parameter.getOpenStyle().setShowType(showType);
	}
}
