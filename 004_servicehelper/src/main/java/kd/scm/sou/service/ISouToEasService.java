package kd.scm.sou.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 寻源单据生成下游单据（合同）：校验、取转换规则、启动生成流程、解读生成任务的结果。
 */
public interface ISouToEasService {

	/**
	 * Checks that the bills may make the target bills and finds the conversion rules that apply.
	 *
	 * @param bills the source bills
	 * @param entity the source entity, e.g. "sou_compare"
	 * @param entry the entry whose rows make the target bills, e.g. "materialentry"
	 * @param targetBillType the kind of target bill, e.g. "contract"
	 * @param targetName the target bill's name in messages, e.g. "采购合同"
	 * @return "succed" ("true"/"false"), on failure "title" and "message", on success "botp" (the rules, or "")
	 */
	Map<String, Object> verifyEASBill(DynamicObject[] bills, String entity, String entry, String targetBillType, String targetName);

	/**
	 * The next step after verifyEASBill: the parameters of the rule picker "pur_botp_list" (a Map) when rules
	 * apply, else the id of the started flow (a Long), or a message (a String) when the flow could not start; null
	 * after a failed check.
	 *
	 * @param flowCode the flow that makes the target bills
	 * @param verifyResult what verifyEASBill returned
	 * @param inputs the flow inputs: a list holding the source bill's pk
	 */
	Object toContractInfo(String flowCode, Map<String, Object> verifyResult, Object[] inputs);

	/**
	 * The message to show when the job that followed the flow closes.
	 *
	 * @param returnData what the job form returned ("taskinfo": the task, as JSON)
	 */
	String taskCallBack(Object returnData);
}
