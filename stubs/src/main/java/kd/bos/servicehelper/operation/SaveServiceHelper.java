// Stand-in for the host platform's SaveServiceHelper: writes objects back to the store, giving new ones their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import stub.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			Store.save(obj);
		}
		return objs;
	}

	public static Object[] save(DynamicObjectType type, Object[] objs) {
		for (Object obj : objs) {
			Store.save((DynamicObject) obj);
		}
		return objs;
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}

	public static void update(DynamicObject obj) {
		Store.save(obj);
	}
}
