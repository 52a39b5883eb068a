// Stand-in for the host platform's BFTrackerServiceHelper: finds the bills made from source bills, from the link
// records of the platform entity botp_link (written when a bill is pushed from another).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
	private BFTrackerServiceHelper() {
	}

	/** Target entity -> ids of its bills linked to any of the given source bills. */
	public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcBillIds) {
		Map<String, HashSet<Long>> result = new HashMap<>();
		QFilter filter = new QFilter("srcentity", "=", srcEntity).and("srcbillid", "in", srcBillIds);
		for (DynamicObject link : QueryServiceHelper.query("botp_link", "tentity,tbillid", new QFilter[] { filter })) {
			result.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
		}
		return result;
	}
}
