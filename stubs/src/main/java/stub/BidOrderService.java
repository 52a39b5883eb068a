// Replacement of the external purchasing system's order push for bid bills (ApiUtil.souBidBillToOrder): each pushed
// group of rows ("data": one map per bill and winning supplier, its rows under "entry") becomes a purchase order
// pm_purorderbill of the bill's org, one order row per pushed row, linked to its source bill row (botp_link); the
// reply, keyed by the pushed row's id, gives the order's billno, billid and entryid.
package stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BidOrderService {
	private BidOrderService() {
	}

	@SuppressWarnings("unchecked")
	public static String toOrder(Object[] args) {
		Map<String, Object> param = (Map<String, Object>) args[0];
		Map<String, Object> reply = new HashMap<>();
		for (Map<String, Object> group : (List<Map<String, Object>>) param.get("data")) {
			DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
			order.set("billno", Store.nextNumber("pm_purorderbill"));
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("number", "=", group.get("org")) });
			order.set("org", org == null ? null : org.getLong("id"));
			List<Map<String, Object>> rows = (List<Map<String, Object>>) group.get("entry");
			for (Map<String, Object> row : rows) {
				order.getDynamicObjectCollection("billentry").addNew().set("srcbillid", Values.toLong(group.get("billid")));
			}
			Store.save(order);
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject orderRow = order.getDynamicObjectCollection("billentry").get(i);
				Driver.record("botp_link", "srcentity", "sou_bidbill", "srcbillid", Values.toLong(group.get("billid")),
						"srcentryid", Values.toLong(rows.get(i).get("entryid")), "tentity", "pm_purorderbill",
						"tbillid", order.getPkValue(), "tentryid", orderRow.getPkValue());
				reply.put(String.valueOf(rows.get(i).get("entryid")), Map.of("billno", order.getString("billno"),
						"billid", String.valueOf(order.getPkValue()), "entryid", String.valueOf(orderRow.getPkValue())));
			}
		}
		return JSON.toJSONString(reply);
	}
}
