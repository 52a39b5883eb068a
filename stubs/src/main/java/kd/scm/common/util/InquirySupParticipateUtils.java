// Stand-in for the vendor SCM library's InquirySupParticipateUtils: the supplier rows of an inquiry (entry
// "entryentity": supplier, entrycount, canshow = shown as selected, deadline).
package kd.scm.common.util;

import java.util.Date;
import java.util.Map;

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
}
