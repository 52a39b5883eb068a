// Stand-in for the vendor SCM library's BillFormUtil: builds the parameters to open a form or a bill, activates a tab
// page, and clears the source-bill links of an entry (copied bills).
package kd.scm.common.util;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {
	/** Entry fields that link a row to the bill it came from. */
	private static final String[] SRC_FIELDS = { "srcbillid", "srcentryid", "srcbilltype", "prbillid", "prentryid" };

	private BillFormUtil() {
	}

	/** Shows the page of the tab control, when the form has the tab. */
	public static void activeTab(IFormView view, String tabKey, String pageKey) {
		Tab tab = view.getControl(tabKey);
		if (tab != null) {
			tab.activeTab(pageKey);
		}
	}

	/** Empties the source-bill fields the entry has, on every row. */
	public static void clearSrcPro(IDataModel model, String entryKey) {
		DataEntityPropertyCollection props = model.getEntryEntity(entryKey).getDynamicObjectType().getProperties();
		int count = model.getEntryRowCount(entryKey);
		for (String field : SRC_FIELDS) {
			if (props.containsKey(field)) {
				for (int row = 0; row < count; row++) {
					model.setValue(field, null, row);
				}
			}
		}
	}

	public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, ?> params,
			CloseCallBack closeCallBack, ShowType showType) {
		FormShowParameter parameter = new FormShowParameter();
		fill(parameter, formId, params, closeCallBack, showType);
		return parameter;
	}

	/** The parameter of a bill list of the entity, with custom parameters. */
	public static ListShowParameter assembleShowListFormParam(String billFormId, Map<String, ?> params, CloseCallBack closeCallBack) {
		ListShowParameter parameter = new ListShowParameter();
		fill(parameter, "bos_list", params, closeCallBack, ShowType.MainNewTabPage);
		parameter.setBillFormId(billFormId);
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

	/** The bill of the first row selected in the view's list, or null with a tip when no row is selected. */
	public static DynamicObject getSelectData(IFormView view, String entity) {
		Object[] pks = ((BillList) view.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
		if (pks.length == 0) {
			view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BillFormUtil_0", "scm-common"));
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(pks[0], entity);
	}
}
