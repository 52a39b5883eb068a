// Replacement of the integration platform's flow service (invokeBizService "isc", "iscb", "IscFlowService"): "start"
// (flow code, inputs [source bill pk, conversion rule number if one was chosen]) runs a contract flow at once: the
// source bill's rows with a supplier become purchase contracts conm_purcontract of the bill's org, one per supplier,
// their rows linked to the source rows (botp_link); it answers the instance id. "getState" (instance id) answers the
// instance's "state" (Complete or Failed) and "output": "result", message patterns ({0} a prefix, {1} the label of
// the contract numbers), and "successIds", the source bills that made contracts.
package stub;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class IscFlowService {
	/** Flow code -> source entity, its entry and the entry's supplier field. */
	private static final Map<String, String[]> FLOWS = Map.of("KD_SRM_SOU_COMPARE_CONTACT_ADD", new String[] { "sou_compare", "materialentry", "supplier" },
			"KD_SRM_SOU_BIDBILLCFM_CONTACT_ADD", new String[] { "sou_bidbillcfm", "entryentity", "winsupplier" });
	private static final Map<Long, Map<String, Object>> INSTANCES = new ConcurrentHashMap<>();

	private IscFlowService() {
	}

	@SuppressWarnings("unchecked")
	public static Object start(Object[] args) {
		String[] flow = FLOWS.get((String) args[0]);
		if (flow == null) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("流程{0}不存在。", "IscFlowService_0", "scm-stub"), args[0]));
		}
		List<Object> inputs = (List<Object>) args[1];
		Object rule = inputs.size() > 1 ? inputs.get(1) : null;
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(inputs.get(0), flow[0]);
		List<String> results = new ArrayList<>();
		List<String> successIds = new ArrayList<>();
		if (rule != null && BotpRuleService.rules(flow[0], "contract", rule).isEmpty()) {
			results.add(bill.getString("billno") + "{0}" + MessageFormat.format(ResManager.loadKDString("生成失败：转换规则{0}不存在。", "IscFlowService_1", "scm-stub"), rule));
		} else {
			List<String> numbers = contracts(bill, flow);
			if (numbers.isEmpty()) {
				results.add(bill.getString("billno") + ResManager.loadKDString("{0}生成失败：没有供应商的分录。", "IscFlowService_2", "scm-stub"));
			} else {
				results.add(bill.getString("billno") + "{0}，{1}：" + String.join("、", numbers));
				successIds.add(String.valueOf(bill.getPkValue()));
			}
		}
		Map<String, Object> output = new HashMap<>();
		output.put("result", results);
		output.put("successIds", successIds);
		Map<String, Object> instance = new HashMap<>();
		instance.put("state", successIds.isEmpty() ? "Failed" : "Complete");
		instance.put("output", output);
		long id = Store.newId();
		INSTANCES.put(id, instance);
		return id;
	}

	private static List<String> contracts(DynamicObject bill, String[] flow) {
		Map<Object, List<DynamicObject>> bySupplier = new LinkedHashMap<>();
		for (DynamicObject row : bill.getDynamicObjectCollection(flow[1])) {
			if (row.getDynamicObject(flow[2]) != null) {
				bySupplier.computeIfAbsent(row.getDynamicObject(flow[2]).getPkValue(), k -> new ArrayList<>()).add(row);
			}
		}
		List<String> numbers = new ArrayList<>();
		for (Map.Entry<Object, List<DynamicObject>> group : bySupplier.entrySet()) {
			DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_purcontract");
			contract.set("billno", Store.nextNumber("conm_purcontract"));
			contract.set("org", bill.get("org_id"));
			contract.set("supplier", group.getKey());
			for (int i = 0; i < group.getValue().size(); i++) {
				contract.getDynamicObjectCollection("billentry").addNew().set("srcbillid", bill.getPkValue());
			}
			Store.save(contract);
			for (int i = 0; i < group.getValue().size(); i++) {
				Driver.record("botp_link", "srcentity", flow[0], "srcbillid", bill.getPkValue(), "srcentryid", group.getValue().get(i).getPkValue(),
						"tentity", "conm_purcontract", "tbillid", contract.getPkValue(), "tentryid",
						contract.getDynamicObjectCollection("billentry").get(i).getPkValue());
			}
			numbers.add(contract.getString("billno"));
		}
		return numbers;
	}

	public static Object getState(Object[] args) {
		return INSTANCES.get(Values.toLong(args[0]));
	}
}
