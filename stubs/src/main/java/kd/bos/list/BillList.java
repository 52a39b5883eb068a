// Stand-in for the host platform's BillList: the grid of a bill list, with the rows the user selected. Placed in a
// form (a mobile list), it shows the rows it loaded at its last refresh.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import stub.FormView;

public class BillList extends Control {
	private final String billFormId;
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();

	public BillList(String billFormId) {
		this.billFormId = billFormId;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	/** Reloads the rows: the bills of the entity that pass the filters the form's list plug-ins set. */
	public void refresh() {
		allRows.clear();
		for (DynamicObject bill : ((FormView) getView()).billListRows(billFormId)) {
			allRows.add(new ListSelectedRow(bill.getPkValue()));
		}
	}

	/** The rows shown, as loaded at the last refresh. */
	public ListSelectedRowCollection getCurrentListAllRowCollection() {
		return allRows;
	}

	/** Row clicks are not played in the stand-in, so the listener is not kept. */
	public void addListRowClickListener(ListRowClickListener listener) {
	}

	public void addListRowDoubleClickListener(ListRowClickListener listener) {
	}
}
