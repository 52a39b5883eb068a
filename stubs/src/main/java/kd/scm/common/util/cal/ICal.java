// Stand-in for the vendor SCM library's ICal: the calculator of a bill's entry rows and header totals.
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public interface ICal {
	/** Recalculates the current row of the entry after the field changed, then the header totals. */
	void proChanged(IDataModel model, String entryKey, String changedField);

	/** Recalculates the header totals over the rows of the entry. */
	void calSumQty(IDataModel model, String entryKey);
}
