// Replacement of the external purchasing system's order push for compare bills (ApiUtil.souCompareToOrder): the rows
// pushed for each bill ("data": bill id -> its head and "entry": row id -> row; "botpNumber": the chosen rule, if
// any) become purchase orders pm_purorderbill of the bill's org, one per supplier, one order row per pushed row,
// linked to the compare bill's row (botp_link). The reply, keyed by bill id then row id, gives the order's
// "billnumber", "XKBillId" and "XKBillEntryId", or the row's "error"; a rule that does not exist answers
// {"code": "404", "error"}.
package stub;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CompareOrderService {
	private CompareOrderService() {
	}

	@SuppressWarnings("unchecked")
	public static String toOrder(Object[] args) {
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) args[0]).get("data");
		Object rule = data.get("botpNumber") == null ? null : ((Map<String, Object>) data.get("botpNumber")).get("botpNumber");
		if (rule != null && BotpRuleService.rules("request", "order", rule).isEmpty()) {
			return JSON.toJSONString(Map.of("code", "404", "error",
					MessageFormat.format(ResManager.loadKDString("转换规则{0}不存在。", "CompareOrderService_0", "scm-stub"), rule)));
		}
		Map<String, Object> reply = new HashMap<>();
		for (Map.Entry<String, Object> bill : data.entrySet()) {
			if ("botpNumber".equals(bill.getKey())) {
				continue;
			}
			Map<String, Object> head = (Map<String, Object>) bill.getValue();
			Map<String, Map<String, Object>> rows = (Map<String, Map<String, Object>>) head.get("entry");
			Map<String, Object> billReply = new HashMap<>();
			Map<Object, Map<String, Map<String, Object>>> bySupplier = new LinkedHashMap<>();
			rows.entrySet().stream().sorted((a, b) -> Long.compare(Values.toLong(a.getValue().get("seq")), Values.toLong(b.getValue().get("seq"))))
					.forEach(row -> bySupplier.computeIfAbsent(row.getValue().get("supplier"), k -> new LinkedHashMap<>()).put(row.getKey(), row.getValue()));
			for (Map.Entry<Object, Map<String, Map<String, Object>>> group : bySupplier.entrySet()) {
				DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id", new QFilter[] { new QFilter("number", "=", group.getKey()) });
				if (supplier == null) {
					String error = MessageFormat.format(ResManager.loadKDString("供应商{0}不存在。", "CompareOrderService_1", "scm-stub"), group.getKey());
					group.getValue().keySet().forEach(id -> billReply.put(id, Map.of("error", error)));
					continue;
				}
				DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
				order.set("billno", Store.nextNumber("pm_purorderbill"));
				DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("number", "=", head.get("purorg")) });
				order.set("org", org == null ? null : org.getLong("id"));
				order.set("supplier", supplier.getLong("id"));
				for (Map<String, Object> row : group.getValue().values()) {
					DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id", new QFilter[] { new QFilter("number", "=", row.get("material")) });
					DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
					orderRow.set("srcbillid", Values.toLong(bill.getKey()));
					orderRow.set("material", material == null ? null : material.getLong("id"));
					orderRow.set("qty", row.get("confirmqty"));
					orderRow.set("taxprice", row.get("confirmtaxprice"));
				}
				Store.save(order);
				List<DynamicObject> orderRows = order.getDynamicObjectCollection("billentry");
				int i = 0;
				for (String rowId : group.getValue().keySet()) {
					DynamicObject orderRow = orderRows.get(i++);
					Driver.record("botp_link", "srcentity", "sou_compare", "srcbillid", Values.toLong(bill.getKey()), "srcentryid", Values.toLong(rowId),
							"tentity", "pm_purorderbill", "tbillid", order.getPkValue(), "tentryid", orderRow.getPkValue());
					billReply.put(rowId, Map.of("billnumber", order.getString("billno"), "XKBillId", String.valueOf(order.getPkValue()),
							"XKBillEntryId", String.valueOf(orderRow.getPkValue()), "error", ""));
				}
			}
			reply.put(bill.getKey(), billReply);
		}
		return JSON.toJSONString(reply);
	}
}
