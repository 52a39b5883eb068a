// Part of the host stand-in: the operation runner and the scheduler. An operation is read from the entity's
// metadata ("operations": {key: {"name", "type", "validators", "plugins", and for statusconvert "field"/"value"}}).
// The runner raises the op plug-in events, refuses submit, audit and unaudit of a bill not in status A, B, C
// respectively, runs the validators, skips the bills with errors, applies the type's effect (save; submit, audit,
// unaudit: billstatus B, C, A; delete; statusconvert; donothing) and saves. A new
// bill gets its id before a save runs, so that its errors name it; a bill without a number gets one of the code rule.
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;

public final class Operations {
	private static final Map<String, String> STATUS = Map.of("submit", "B", "audit", "C", "unaudit", "A");
	/** The status a bill must have for submit, audit and unaudit. */
	private static final Map<String, String> FROM = Map.of("submit", "A", "audit", "B", "unaudit", "C");

	private Operations() {
	}

	/** The stored bills with these ids; ids without a bill are left out. */
	public static DynamicObject[] load(String entity, Object[] pks) {
		List<DynamicObject> bills = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject bill = Store.get(entity, pk);
			if (bill != null) {
				bills.add(bill);
			}
		}
		return bills.toArray(new DynamicObject[0]);
	}

	/** The operation's metadata; an operation the entity does not declare cannot run. */
	public static JSONObject operation(String entity, String opKey) {
		JSONObject json = Meta.json(entity);
		JSONObject ops = json == null ? null : json.getJSONObject("operations");
		JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
		if (op == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s没有操作%2$s。", "Operations_0", "scm-stub"), entity, opKey));
		}
		return op;
	}

	@SuppressWarnings("unchecked")
	static <T> T create(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className, e);
		}
	}

	public static OperationResult execute(String opKey, String entity, DynamicObject[] bills, OperateOption option) {
		JSONObject op = operation(entity, opKey);
		OperateOption opOption = option == null ? OperateOption.create() : option;
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (Object name : op.getJSONArray("plugins") == null ? List.of() : op.getJSONArray("plugins")) {
			plugins.add(create((String) name));
		}
		AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs();
		for (Object name : op.getJSONArray("validators") == null ? List.of() : op.getJSONArray("validators")) {
			addArgs.addValidator(create((String) name));
		}
		plugins.forEach(p -> p.onPreparePropertys(new PreparePropertysEventArgs()));
		plugins.forEach(p -> p.onAddValidators(addArgs));

		OperationResult result = new OperationResult();
		ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
		for (int i = 0; i < bills.length; i++) {
			if ("save".equals(op.getString("type")) && Values.toLong(bills[i].getPkValue()) == 0L) {
				bills[i].setPkValue(Store.newId());
			}
			entities[i] = new ExtendedDataEntity(bills[i], i);
		}
		Set<Integer> failed = new HashSet<>();
		String from = FROM.get(op.getString("type"));
		for (int i = 0; from != null && i < bills.length; i++) {
			if (!from.equals(bills[i].getString("billstatus"))) {
				result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bills[i].getPkValue(), i,
						String.format(refusal(op.getString("type")), bills[i].getString("billno")), false));
				failed.add(i);
			}
		}
		for (AbstractValidator validator : addArgs.getValidators()) {
			validator.setEntityKey(entity);
			validator.setOperateKey(opKey);
			validator.setOperationName(op.getString("name"));
			validator.setOption(opOption);
			validator.setDataEntities(entities);
			validator.initializeConfiguration();
			validator.validate();
			for (OperateErrorInfo info : validator.getErrors()) {
				result.getAllErrorOrValidateInfo().add(info);
				if (!info.isWarning()) {
					failed.add(info.getDataEntityIndex());
				}
			}
		}
		List<DynamicObject> passed = new ArrayList<>();
		for (int i = 0; i < bills.length; i++) {
			if (!failed.contains(i)) {
				passed.add(bills[i]);
			}
		}
		DynamicObject[] dataEntities = passed.toArray(new DynamicObject[0]);
		BeforeOperationArgs before = new BeforeOperationArgs(dataEntities);
		plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
		DynamicObject[] done = dataEntities;
		plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs()));
		for (DynamicObject bill : done) {
			apply(op, entity, bill);
			result.getSuccessPkIds().add(bill.getPkValue());
		}
		plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs()));
		plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs()));

		result.setSuccess(done.length == bills.length && bills.length > 0);
		List<String> messages = new ArrayList<>();
		result.getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
		// A donothing operation that went through has nothing to report: no message.
		result.setMessage(result.isSuccess() && messages.isEmpty()
				? ("donothing".equals(op.getString("type")) ? null : String.format(ResManager.loadKDString("%s成功", "Operations_1", "scm-stub"), op.getString("name")))
				: String.join("\n", messages));
		return result;
	}

	/** The host's refusal of a bill whose status does not allow the operation. */
	private static String refusal(String type) {
		switch (type) {
			case "submit":
				return ResManager.loadKDString("%s：单据已提交或已审核，不能提交。", "Operations_2", "scm-stub");
			case "audit":
				return ResManager.loadKDString("%s：单据不是已提交状态，不能审核。", "Operations_3", "scm-stub");
			default:
				return ResManager.loadKDString("%s：单据不是已审核状态，不能反审核。", "Operations_4", "scm-stub");
		}
	}

	private static void apply(JSONObject op, String entity, DynamicObject bill) {
		String type = op.getString("type");
		switch (type) {
			case "donothing":
				return;
			case "delete":
				Store.delete(entity, bill.getPkValue());
				return;
			case "statusconvert":
				bill.set(op.getString("field"), op.getString("value"));
				break;
			default:
				if (bill.getDynamicObjectType().getProperty("billno") != null && bill.getString("billno").trim().isEmpty()) {
					bill.set("billno", Store.nextNumber(entity));
				}
				if (STATUS.containsKey(type)) {
					bill.set("billstatus", STATUS.get(type));
				}
		}
		Store.save(bill);
	}

	/** Runs a scheduled task as the scheduler does, in the current request context. */
	public static void runTask(String className, Map<String, Object> params) {
		AbstractTask task = create(className);
		task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
	}
}
