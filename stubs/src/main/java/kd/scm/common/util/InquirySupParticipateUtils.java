// Stand-in for the vendor SCM library's InquirySupParticipateUtils: the supplier rows of an inquiry (entry
// "entryentity": supplier, entrycount, canshow = shown as selected, deadline, quotedate = when the supplier quoted,
// and its participation status supplierbizstatus: A awaiting its quote, B quoted, C out (deadline passed unquoted)).
package kd.scm.common.util;

import java.util.Date;
import java.util.Map;

import kd.bos.servicehelper.TimeServiceHelper;

import kd.bos.dataentity.entity.DynamicObject;

public class InquirySupParticipateUtils {
	private InquirySupParticipateUtils() {
	}

	/** Keeps in map, per supplier id (as a string), the highest entrycount of its rows. */
	public static void calMaxTurnsMap(Map<String, Integer> map, DynamicObject row) {
		String supplierId = row.getString("supplier_id");
		int count = row.getInt("entrycount");
		Integer max = map.get(supplierId);
		if (max == null || count > max) {
			map.put(supplierId, count);
		}
	}

	public static boolean isShowSelect(DynamicObject row) {
		return row.getBoolean("canshow");
	}

	public static void setSupEntryShowSelect(DynamicObject row, Boolean showSelect) {
		row.set("canshow", showSelect);
	}

	public static void setSupEntryDeadLine(DynamicObject row, Date deadline) {
		row.set("deadline", deadline);
	}

	/**
	 * Sets the row's participation status (field) from its current value and deadline: a quoted (B) or settled status
	 * stays; a row without a status or awaiting its quote (A) becomes B when it has a quote date, else C once the
	 * deadline has passed, else A.
	 */
	public static void setSupProStatus(DynamicObject row, Date deadline, String field, String current) {
		if (current != null && !current.isEmpty() && !"A".equals(current)) {
			return;
		}
		if (row.get("quotedate") != null) {
			row.set(field, "B");
		} else {
			row.set(field, deadline != null && !TimeServiceHelper.now().before(deadline) ? "C" : "A");
		}
	}
}
