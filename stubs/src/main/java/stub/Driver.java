// Part of the host stand-in: the driver, the host's part that a user or the scheduler plays. It loads the base data
// set (data/base.json), makes and reads data, opens forms (then the user works through stub.FormView: setting values
// on its model, clicking items, picking, answering confirms), runs operations as the host runs them and runs
// scheduled tasks.
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.AppCache;
import kd.bos.form.operate.MutexHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Driver {
	/** The default user and org of the base data set. */
	public static final long DEFAULT_USER = 2000000000001L;
	public static final long DEFAULT_ORG = 2000000000002L;

	private Driver() {
	}

	/** Starts a new run: an empty store, no sent messages, no settings. */
	public static void reset() {
		Store.reset();
		Messages.clear();
		Files.clear();
		Settings.clear();
		MutexHelper.clear();
		AppCache.clear();
	}

	/** Starts a run as the host has it: the base data set loaded, its default user and org working. */
	public static void start() {
		reset();
		JSONObject data = JSON.parseObject(resource("data/base.json"));
		for (String entity : data.keySet()) {
			for (Object record : data.getJSONArray(entity)) {
				DynamicObject obj = fill(new DynamicObject(Meta.type(entity)), (JSONObject) record);
				Store.save(obj);
			}
		}
		RequestContext.get().setUserId(String.valueOf(DEFAULT_USER));
		RequestContext.get().setUserName(Store.get("bos_user", DEFAULT_USER).getString("name"));
		RequestContext.get().setOrgId(DEFAULT_ORG);
	}

	private static String resource(String name) {
		try (InputStream in = Driver.class.getClassLoader().getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(name, e);
		}
	}

	private static DynamicObject fill(DynamicObject obj, JSONObject values) {
		for (String key : values.keySet()) {
			Object value = values.get(key);
			if (value instanceof JSONArray) {
				for (Object row : (JSONArray) value) {
					fill(obj.getDynamicObjectCollection(key).addNew(), (JSONObject) row);
				}
			} else {
				obj.set(key, value);
			}
		}
		return obj;
	}

	/** Opens a bill form: an existing bill by its pk, or a new bill when pk is null. */
	public static FormView openBill(String formId, Object pk) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setPkId(pk);
		parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		return FormView.open(parameter, null);
	}

	/** Opens a dynamic form with custom parameters. */
	public static FormView openForm(String formId, Map<String, Object> params) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.setCustomParams(params);
		return FormView.open(parameter, null);
	}

	/** The count of a home-page card: the entity's bills that pass the card's custom filter class. */
	public static int cardCount(String entity, String filterClass) {
		BillStatsCardCustomFilter filter = Operations.create(filterClass);
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter.getCustomFilter() }).length;
	}

	/** The filter a list filter parser class gives for a field. */
	public static QFilter parseFilter(String parserClass, String fieldName) {
		AbstractFilterContantParser parser = Operations.create(parserClass);
		return parser.parse(new FilterContantParserArgs(fieldName));
	}

	/** The form a form opened last. */
	public static FormView child(FormView view) {
		return view.children().get(view.children().size() - 1);
	}

	/** The user closes a child form, handing data back to its parent. */
	public static void close(FormView child, Object returnData) {
		FormView.act(() -> {
			child.returnDataToParent(returnData);
			child.close();
		});
	}

	/** A new, unsaved object of the entity with the given field values (key, value, key, value ...). */
	public static DynamicObject bill(String entity, Object... keyValues) {
		return fill(BusinessDataServiceHelper.newDynamicObject(entity), keyValues);
	}

	/** A new object of the entity, saved. */
	public static DynamicObject record(String entity, Object... keyValues) {
		return save(bill(entity, keyValues));
	}

	public static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/** A new row of an entry of the object. */
	public static DynamicObject row(DynamicObject obj, String entry, Object... keyValues) {
		return fill(obj.getDynamicObjectCollection(entry).addNew(), keyValues);
	}

	private static DynamicObject fill(DynamicObject obj, Object... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		return obj;
	}

	/** The stored object, as loaded anew. */
	public static DynamicObject load(String entity, Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, entity);
	}

	/** Runs an operation on stored bills, as the host runs it. */
	public static OperationResult operate(String opKey, String entity, Object... pks) {
		return OperationServiceHelper.executeOperate(opKey, entity, pks, OperateOption.create());
	}

	public static void runTask(String className, Map<String, Object> params) {
		Operations.runTask(className, params);
	}
}
