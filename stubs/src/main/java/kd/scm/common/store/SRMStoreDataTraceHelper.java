// Stand-in for the vendor SCM library's SRMStoreDataTraceHelper: saves bills to the store.
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {
	private SRMStoreDataTraceHelper() {
	}

	public static Object[] saveStoreData(DynamicObject[] objs) {
		return SaveServiceHelper.save(objs);
	}
}
