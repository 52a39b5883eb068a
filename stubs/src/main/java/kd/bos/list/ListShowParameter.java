// Stand-in for the host platform's ListShowParameter: the parameters of a list or picker of an entity's records.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private String billFormId;
	private boolean multiSelect;
	private boolean isolationOrg = true;

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/** Whether the list shows only the bills of the current org. */
	public void setIsolationOrg(boolean isolationOrg) {
		this.isolationOrg = isolationOrg;
	}
}
