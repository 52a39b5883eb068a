// Stand-in for the vendor SCM library's BillPushAssistUtil: the round information a quote takes from its inquiry: the
// inquiry's round ("turns") and how many rounds the quote's supplier has been in (the highest "entrycount" of its
// rows in the inquiry's "entryentity") into the quote's "turns" and "turnscount".
package kd.scm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillPushAssistUtil {
	private BillPushAssistUtil() {
	}

	/** Fills the bills from the inquiry (of the entity inquiryEntity) numbered inquiryNo, for the given suppliers. */
	public static void processTurnsCountInfo(String inquiryEntity, DynamicObject[] bills, String inquiryNo, List<Long> supplierIds) {
		DynamicObject inquiry = BusinessDataServiceHelper.loadSingle(inquiryEntity, "turns,entryentity.supplier,entryentity.entrycount",
				new QFilter[] { new QFilter("billno", "=", inquiryNo) });
		if (inquiry == null) {
			return;
		}
		Map<String, Integer> counts = new HashMap<>();
		for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
			if (supplierIds.contains(row.getLong("supplier_id"))) {
				InquirySupParticipateUtils.calMaxTurnsMap(counts, row);
			}
		}
		for (DynamicObject bill : bills) {
			bill.set("turns", inquiry.getString("turns"));
			Integer count = counts.get(bill.getString("supplier_id"));
			if (count != null) {
				bill.set("turnscount", count);
			}
		}
	}
}
