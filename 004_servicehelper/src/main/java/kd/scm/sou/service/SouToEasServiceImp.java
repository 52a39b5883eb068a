/*
 * Checks sourcing bills before they make contracts or orders, then starts the making.
 * verifyEASBill refuses bills that are not audited or that already have a target of that kind.
 * Only when the whole batch passes does it send the bill and entry pks to ApiUtil.botpQuery for
 * conversion rules. toContractInfo takes that result: rules lead to parameters for a rule picker,
 * and no rules lead to starting the ISC flow through DispatchServiceHelper. taskCallBack reads the
 * finished task's JSON data for the message to show.
 */
package kd.scm.sou.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.CommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 寻源单据生成合同：已生成的单据不再生成；有转换规则时由用户选择规则，否则直接启动生成流程。
 */
public class SouToEasServiceImp implements ISouToEasService {
	/** The target entity of each kind of target bill. */
	private static final Map<String, String> TARGET_ENTITY = Map.of("contract", "conm_purcontract", "order", "pm_purorderbill");

	@Override
	public Map<String, Object> verifyEASBill(DynamicObject[] bills, String entity, String entry, String targetBillType, String targetName) {
		Map<String, Object> result = new HashMap<>(4);
		StringBuilder message = new StringBuilder();
		Set<String> billIds = new HashSet<>();
		Set<String> entryIds = new HashSet<>();
		for (DynamicObject bill : bills) {
			String billNo = bill.getString("billno");
			// Only audited bills (status C) go on. Each faulty bill adds one line and the loop
			// continues, so all faults show together.
			if (!"C".equals(bill.getString("billstatus"))) {
				message.append(MessageFormat.format(ResManager.loadKDString("单据{0}未审核，不能生成{1}。", "SouToEasServiceImp_0", "scm-sou-servicehelper"), billNo, targetName)).append('\n');
				continue;
			}
			// The pk is cast to Long. TARGET_ENTITY turns the kind, such as contract, into the
			// entity name that findTargetBills keys its result by.
			Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entity, new Long[] { (Long) bill.getPkValue() });
			if (targets.containsKey(TARGET_ENTITY.get(targetBillType))) {
				message.append(MessageFormat.format(ResManager.loadKDString("单据{0}已经生成{1}，无需再次生成。", "SouToEasServiceImp_1", "scm-sou-servicehelper"), billNo, targetName)).append('\n');
				continue;
			}
			billIds.add(String.valueOf(bill.getPkValue()));
			for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
				entryIds.add(String.valueOf(row.getPkValue()));
			}
		}
		// One faulty bill fails the whole batch, and no rules are queried.
		if (message.length() > 0) {
			result.put("succed", "false");
			result.put("title", MessageFormat.format(ResManager.loadKDString("{0}生成失败。", "SouToEasServiceImp_2", "scm-sou-servicehelper"), targetName));
			result.put("message", message.toString());
			return result;
		}
		Map<String, Object> data = new HashMap<>(4);
		data.put("billId", billIds);
		data.put("entryId", entryIds);
		data.put("targetBillType", targetBillType);
		data.put("srctype", entity);
		Map<String, Object> param = new HashMap<>(2);
		param.put("data", data);
		param.put("code", "200");
		String rules = ApiUtil.botpQuery(param);
		result.put("succed", "true");
		// A blank or "[]" answer becomes "", which toContractInfo treats as no rules, so it starts
		// the flow.
		result.put("botp", StringUtils.isBlank(rules) || "[]".equals(rules) ? "" : new ArrayList<Object>(JSON.parseArray(rules)));
		return result;
	}

	@Override
	public Object toContractInfo(String flowCode, Map<String, Object> verifyResult, Object[] inputs) {
		if (!"true".equals(verifyResult.get("succed"))) {
			return null;
		}
		Object rules = verifyResult.get("botp");
		if (rules instanceof List && !((List<?>) rules).isEmpty()) {
			Map<String, Object> param = new HashMap<>(4);
			param.put("rules", rules);
			param.put("tobilltype", "contract");
			// inputs[0] must be a List of the source pks, which is joined into pkstr for the
			// picker.
			param.put("pkstr", CommonUtil.objs2str(((List<?>) inputs[0]).toArray()));
			return param;
		}
		try {
			return DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[] { flowCode, inputs[0] });
		} catch (KDException e) {
			// Only a KDException is turned into a message; other exceptions propagate.
			return MessageFormat.format(ResManager.loadKDString("生成流程{0}启动失败：{1}", "SouToEasServiceImp_3", "scm-sou-servicehelper"), flowCode, e.getMessage());
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public String taskCallBack(Object returnData) {
		// Without a Map holding taskinfo there is nothing to show, so the result is the empty
		// string.
		if (!(returnData instanceof Map) || ((Map<String, Object>) returnData).get("taskinfo") == null) {
			return "";
		}
		TaskInfo task = JSON.parseObject(String.valueOf(((Map<String, Object>) returnData).get("taskinfo")), TaskInfo.class);
		Map<String, Object> data = StringUtils.isBlank(task.getData()) ? null : JSON.parseObject(task.getData());
		// Success needs data whose success value equals the string "true"; blank data also gives
		// the failure message.
		if (data == null || !"true".equals(data.get("success"))) {
			return ResManager.loadKDString("生成合同失败：流程没有返回结果。", "SouToEasServiceImp_4", "scm-sou-servicehelper");
		}
		// A missing result prints as "null".
		return String.valueOf(data.get("result")).trim();
	}
}
