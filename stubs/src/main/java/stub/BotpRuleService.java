// Replacement of the external purchasing system's conversion-rule lookup (ApiUtil.botpQuery): the enabled rules of
// the platform entity botp_convertrule whose source type ("srctype") and target bill type ("targetBillType") are
// those of the request ("data"), as a JSON array of {"number", "name"}; none when the request names no source bill.
package stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BotpRuleService {
	private BotpRuleService() {
	}

	@SuppressWarnings("unchecked")
	public static String query(Object[] args) {
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) args[0]).get("data");
		List<Map<String, Object>> rules = new ArrayList<>();
		Object billIds = data.get("billId");
		if (billIds instanceof Collection && !((Collection<?>) billIds).isEmpty()) {
			for (DynamicObject rule : rules(data.get("srctype"), data.get("targetBillType"), null)) {
				rules.add(Map.of("number", rule.getString("number"), "name", rule.getString("name")));
			}
		}
		return JSON.toJSONString(rules);
	}

	/** The enabled rules from the source type to the target bill type (of the number, when one is given). */
	static List<DynamicObject> rules(Object srcType, Object targetBillType, Object number) {
		QFilter filter = new QFilter("srctype", "=", srcType).and("targetbilltype", "=", targetBillType).and("enable", "=", Boolean.TRUE);
		if (number != null) {
			filter.and("number", "=", number);
		}
		return QueryServiceHelper.query("botp_convertrule", "number,name", new QFilter[] { filter }, "number");
	}
}
