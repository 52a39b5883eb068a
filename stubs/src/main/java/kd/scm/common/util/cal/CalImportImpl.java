// Stand-in for the vendor SCM library's CalImportImpl: the calculation of imported rows. The current row of the entry
// is worked out as CalImpl does after the named field changed, written to the row without change events; the header
// totals follow once, at the last.
package kd.scm.common.util.cal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;

public class CalImportImpl {
	public void calByEntryQtyChange(IDataModel model, String entryKey) {
		cal(model, entryKey, "qty");
	}

	public void calByEntryPriceChange(IDataModel model, String entryKey) {
		cal(model, entryKey, "price");
	}

	public void calByEntryTaxPriceChange(IDataModel model, String entryKey) {
		cal(model, entryKey, "taxprice");
	}

	public void calSumAtLast(IDataModel model, String entryKey) {
		CalImpl.sum(model, entryKey);
	}

	private static void cal(IDataModel model, String entryKey, String changed) {
		DynamicObject row = model.getEntryRowEntity(entryKey, model.getEntryCurrentRowIndex(entryKey));
		if (row == null) {
			return;
		}
		DataEntityPropertyCollection props = row.getDynamicObjectType().getProperties();
		CalImpl.calRow(model, row, changed).forEach((key, value) -> {
			if (!key.equals(changed) && props.containsKey(key)) {
				row.set(key, value);
			}
		});
	}
}
