// Part of the host stand-in: the driver, the host's part that a user or the scheduler plays. It makes and reads
// data, runs operations as the host runs them and runs scheduled tasks.
package stub;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Driver {
	private Driver() {
	}

	/** Starts a new run: an empty store, no sent messages, no settings. */
	public static void reset() {
		Store.reset();
		Messages.clear();
		Settings.clear();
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
