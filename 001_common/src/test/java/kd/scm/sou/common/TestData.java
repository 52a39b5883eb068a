package kd.scm.sou.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds the records a test needs, through the host's own data services. */
final class TestData {
	private TestData() {
	}

	static DynamicObject bill(String entity, Object... keyValues) {
		return fill(BusinessDataServiceHelper.newDynamicObject(entity), keyValues);
	}

	static DynamicObject saved(String entity, Object... keyValues) {
		return save(bill(entity, keyValues));
	}

	static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	static DynamicObject row(DynamicObject bill, String entry, Object... keyValues) {
		return fill(bill.getDynamicObjectCollection(entry).addNew(), keyValues);
	}

	private static DynamicObject fill(DynamicObject obj, Object... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			obj.set((String) keyValues[i], keyValues[i + 1]);
		}
		return obj;
	}
}
