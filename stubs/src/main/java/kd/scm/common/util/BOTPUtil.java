// Stand-in for the vendor SCM library's BOTPUtil: finds the bills that follow source bills where the link is a field
// of the target bill holding the source bill's number (e.g. sou_quote "inquiryno" = the sou_inquiry's billno).
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOTPUtil {
	private BOTPUtil() {
	}

	/**
	 * Target entity -> ids of its bills whose field (entityOfPro: target entity -> field) holds the number of one of
	 * the source bills and which pass filter (when given). Every target entity is in the map, with an empty set when
	 * none is found.
	 */
	public static Map<String, HashSet<Long>> getTrackDownBillByFilter(Object[] srcIds, String srcEntity,
			Map<String, String> entityOfPro, QFilter filter) {
		List<String> billNos = new ArrayList<>();
		for (DynamicObject src : QueryServiceHelper.query(srcEntity, "billno",
				new QFilter[] { new QFilter("id", "in", srcIds) })) {
			billNos.add(src.getString("billno"));
		}
		Map<String, HashSet<Long>> result = new HashMap<>();
		for (Map.Entry<String, String> e : entityOfPro.entrySet()) {
			HashSet<Long> ids = new HashSet<>();
			QFilter[] filters = filter == null ? new QFilter[] { new QFilter(e.getValue(), "in", billNos) }
					: new QFilter[] { new QFilter(e.getValue(), "in", billNos), filter };
			for (DynamicObject target : QueryServiceHelper.query(e.getKey(), "id", filters)) {
				ids.add(target.getLong("id"));
			}
			result.put(e.getKey(), ids);
		}
		return result;
	}
}
