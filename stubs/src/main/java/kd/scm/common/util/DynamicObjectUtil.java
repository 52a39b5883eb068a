// Stand-in for the vendor SCM library's DynamicObjectUtil: property maps and select lists from metadata.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import stub.Values;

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

	/** The select list with the fields of one entry of the entity added as "entry.field"; nested entries and
	 * multi-select base data (kept as entries) are left out. */
	public static String getEntrySelectfields(String selectFields, String entity, String entryKey, boolean forQuery) {
		List<String> keys = new ArrayList<>();
		EntryProp entry = (EntryProp) EntityMetadataCache.getDataEntityType(entity).getProperty(entryKey);
		for (IDataEntityProperty p : entry.getDynamicCollectionItemPropertyType().getProperties()) {
			if (p instanceof EntryProp) {
				continue;
			}
			keys.add(entryKey + "." + p.getName());
		}
		return selectFields == null || selectFields.isEmpty() ? String.join(",", keys) : selectFields + "," + String.join(",", keys);
	}

	/** The values of a field of the objects, as ids. */
	public static List<Long> array2ListId(DynamicObject[] objs, String field) {
		List<Long> ids = new ArrayList<>(objs.length);
		for (DynamicObject obj : objs) {
			ids.add(obj.getLong(field));
		}
		return ids;
	}

	/** The ids in a field of the rows (a reference's id, or the value as a number). */
	public static List<Long> col2ListId(DynamicObjectCollection rows, String field) {
		List<Long> ids = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			Object value = row.get(field);
			ids.add(value instanceof DynamicObject ? Values.toLong(((DynamicObject) value).getPkValue()) : Values.toLong(value));
		}
		return ids;
	}

	/** The keys of the fields in a panel. */
	public static List<String> getContainerProperties(Container container) {
		List<String> keys = new ArrayList<>();
		if (container != null) {
			for (Control item : container.getItems()) {
				keys.add(item.getKey());
			}
		}
		return keys;
	}

	/** The property names of the rows of an entry of the form's model. */
	public static List<String> getEntryentityProperties(IDataModel model, String entryKey) {
		return getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
	}

	/** The property names of a type. */
	public static List<String> getEntryentityProperties(DynamicObjectType type) {
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			names.add(p.getName());
		}
		return names;
	}

	/** Property name -> value of a query row; a reference gives its id. */
	public static Map<String, Object> object2MapByQuery(DynamicObject obj) {
		Map<String, Object> map = plainObject2Map(obj);
		map.replaceAll((k, v) -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
		return map;
	}
}
