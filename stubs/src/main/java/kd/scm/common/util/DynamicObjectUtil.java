// Stand-in for the vendor SCM library's DynamicObjectUtil: property maps and select lists from metadata.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectUtil {
	private DynamicObjectUtil() {
	}

	/** Property name -> value of every property of the object (an empty map for null). */
	public static Map<String, Object> plainObject2Map(DynamicObject obj) {
		Map<String, Object> map = new LinkedHashMap<>();
		if (obj != null) {
			for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
				map.put(p.getName(), obj.get(p.getName()));
			}
		}
		return map;
	}

	/**
	 * The header field keys of the entity, comma separated, without "id" and without entries. forQuery marks a list
	 * for a flat query (DataSet), where a multi-select base data field has no single column, so those are left out.
	 */
	public static String getSelectfields(String entity, boolean forQuery) {
		List<String> keys = new ArrayList<>();
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
			if ("id".equals(p.getName()) || p instanceof EntryProp) {
				continue;
			}
			if (forQuery && p instanceof DynamicProperty && "mulbasedata".equals(((DynamicProperty) p).getKind())) {
				continue;
			}
			keys.add(p.getName());
		}
		return String.join(",", keys);
	}

	/** The values of a field of the objects, as ids. */
	public static List<Long> array2ListId(DynamicObject[] objs, String field) {
		List<Long> ids = new ArrayList<>(objs.length);
		for (DynamicObject obj : objs) {
			ids.add(obj.getLong(field));
		}
		return ids;
	}
}
