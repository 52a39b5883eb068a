// Stand-in for the host platform's BusinessDataServiceHelper: loads whole objects from the store. Select lists are
// not needed by the stand-in: objects come with all their fields, references being loaded when read; only a cached
// load by pk with a select list gives the id and the selected fields, as the host's cache does.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import stub.Meta;
import stub.Query;
import stub.Store;

public class BusinessDataServiceHelper {

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
		return load(entity, selectFields, filters, null);
	}

	public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return Query.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return load(type.getName(), null, new QFilter[] { new QFilter("id", "in", pks) });
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.get(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
		return Store.get(entity, pk);
	}

	public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
		List<DynamicObject> list = Query.load(entity, filters, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return Store.get(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
		DynamicObject obj = Store.get(entity, pk);
		if (obj == null) {
			return null;
		}
		DynamicObject selected = new DynamicObject(obj.getDynamicObjectType());
		selected.setPkValue(obj.getPkValue());
		for (String field : selectFields.split(",")) {
			selected.set(field.trim(), obj.getRaw(field.trim()));
		}
		return selected;
	}

	public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
		return loadSingle(entity, selectFields, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : Query.load(entity, filters, null)) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}

	/** References are loaded when they are read, so there is nothing left to load. */
	public static void loadRefence(Object[] objs, DynamicObjectType type) {
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(Meta.type(entity));
	}
}
