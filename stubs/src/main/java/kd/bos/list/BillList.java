// Stand-in for the host platform's BillList: the grid of a bill list, with the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
	private final String billFormId;
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	public BillList(String billFormId) {
		this.billFormId = billFormId;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}
}
