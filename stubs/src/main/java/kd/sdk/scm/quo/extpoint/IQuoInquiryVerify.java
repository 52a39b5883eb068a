// Stand-in for the vendor quote SDK's IQuoInquiryVerify: an extension point of the quote checks on an inquiry.
package kd.sdk.scm.quo.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IQuoInquiryVerify {
	/**
	 * Puts in map, per given supplier (id as a string), its latest row in the inquiry's "entryentity": the one of the
	 * highest "entrycount", the later row on a tie. Suppliers without a row get none.
	 */
	default void getQuoMaxEntry(DynamicObject inquiry, List<Long> supplierIds, Map<String, DynamicObject> map) {
		for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
			String supplierId = row.getString("supplier_id");
			DynamicObject max = map.get(supplierId);
			if (supplierIds.contains(row.getLong("supplier_id")) && (max == null || row.getInt("entrycount") >= max.getInt("entrycount"))) {
				map.put(supplierId, row);
			}
		}
	}
}
