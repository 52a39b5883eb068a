// Stand-in for the vendor SCM library's AbstractMultCurrencyPlugin: the base of a bill form whose entry rows are quoted
// in their own currency. When a row's currency (<preTag>quotecurr) changes, the row gets the rate that turns its
// amounts into the target currency (getTargetCurr(), by default the header's "curr"): <preTag>exrate and its quote
// type <preTag>entryquotation ("0" direct: multiply, "1" indirect: divide), from the exchange-rate table of the
// company of the bill's org, in force today (1, "0" for the target currency itself; unchanged when the table has none).
package kd.scm.common.parent;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.util.ExchrateUtil;

public abstract class AbstractMultCurrencyPlugin extends AbstractBillPlugIn {
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if ((getPreTag() + "quotecurr").equals(e.getProperty().getName())) {
			for (ChangeData change : e.getChangeSet()) {
				setExRate(change.getRowIndex());
			}
		}
	}

	private void setExRate(int row) {
		DynamicObject curr = (DynamicObject) getModel().getValue(getPreTag() + "quotecurr", row);
		long target = getTargetCurr();
		if (curr == null || target == 0L) {
			return;
		}
		BigDecimal rate = BigDecimal.ONE;
		boolean indirect = false;
		if (curr.getLong("id") != target) {
			Map<String, Long> accounting = ExchrateUtil.getCurrencyAndExRateTable(getModel().getDataEntity().getLong("org_id"));
			Map<String, Object> found = accounting == null ? null
					: BaseDataServiceHelper.getExchangeRateMap(target, curr.getLong("id"), accounting.get("exchangeRateTableID"), TimeServiceHelper.now());
			if (found == null) {
				return;
			}
			rate = (BigDecimal) found.get("exchangeRate");
			indirect = Boolean.TRUE.equals(found.get("quoteType"));
		}
		getModel().setValue(getPreTag() + "exrate", rate, row);
		getModel().setValue(getPreTag() + "entryquotation", indirect ? "1" : "0", row);
	}

	/** The prefix of the row fields quotecurr, exrate and entryquotation. */
	protected String getPreTag() {
		return "";
	}

	/** The entry whose rows are quoted in their own currency. */
	protected abstract String getEntryEntity();

	/** The id of the currency the rows' amounts are turned into. */
	protected long getTargetCurr() {
		return getModel().getDataEntity().getLong("curr_id");
	}
}
