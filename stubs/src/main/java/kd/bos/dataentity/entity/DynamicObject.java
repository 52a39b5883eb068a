// Stand-in for the host platform's DynamicObject: a typed view of a record built from metadata (or a flat query row).
// Values are converted to the property's type on set; a basedata value may be held as its id and is loaded from the
// store on first read; "<ref>_id" reads and writes a reference by its id; dotted reads go through references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import stub.Store;
import stub.Values;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	/** Properties whose value was set fast: held as given, a reference id is not loaded. */
	private final Set<String> fast = new HashSet<>();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		Object id = values.get("id");
		return id == null ? Long.valueOf(0L) : id;
	}

	public void setPkValue(Object pk) {
		values.put("id", pk);
	}

	private DynamicProperty prop(String name) {
		IDataEntityProperty p = type.getProperty(name);
		return p instanceof DynamicProperty ? (DynamicProperty) p : null;
	}

	private BasedataProp refProp(String idKey) {
		if (!idKey.endsWith("_id")) {
			return null;
		}
		DynamicProperty p = prop(idKey.substring(0, idKey.length() - 3));
		return p instanceof BasedataProp ? (BasedataProp) p : null;
	}

	public Object get(String name) {
		DynamicProperty p = prop(name);
		if (p == null) {
			if (values.containsKey(name)) {
				return values.get(name);
			}
			BasedataProp ref = refProp(name);
			if (ref != null) {
				Object v = values.get(ref.getName());
				return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? Long.valueOf(0L) : v;
			}
			int dot = name.indexOf('.');
			if (dot > 0) {
				Object head = get(name.substring(0, dot));
				return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
			}
			return null;
		}
		Object v = values.get(name);
		if (p instanceof BasedataProp) {
			if (v != null && !(v instanceof DynamicObject) && !fast.contains(name)) {
				DynamicObject ref = Store.ref(((BasedataProp) p).getBaseEntityId(), v);
				if (ref != null) {
					values.put(name, ref);
				}
				return ref;
			}
			return v;
		}
		if (p instanceof EntryProp) {
			if (v == null) {
				v = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
				values.put(name, v);
			}
			return v;
		}
		if (v == null && !values.containsKey(name)) {
			return defaultOf(p);
		}
		return v;
	}

	private static Object defaultOf(DynamicProperty p) {
		if (p.getDefaultValue() != null && !String.valueOf(p.getDefaultValue()).startsWith("$")) {
			return p.getDefaultValue();
		}
		if (p.getDefaultValue() != null) {
			// "$now", "$org", "$user" are defaults of a new bill on a form (stub.FormView), not of a plain object.
			return null;
		}
		switch (p.getKind()) {
			case "text":
			case "combo":
				return "";
			case "decimal":
				return BigDecimal.ZERO;
			case "integer":
				return 0;
			case "long":
				return 0L;
			case "boolean":
				return Boolean.FALSE;
			default:
				return null;
		}
	}

	public void set(String name, Object value) {
		fast.remove(name);
		DynamicProperty p = prop(name);
		if (p == null) {
			BasedataProp ref = refProp(name);
			if (ref != null) {
				set(ref.getName(), value);
			} else {
				values.put(name, value);
			}
			return;
		}
		values.put(name, convert(p, value));
	}

	private Object convert(DynamicProperty p, Object value) {
		if (value == null) {
			return null;
		}
		switch (p.getKind()) {
			case "basedata":
				if (value instanceof DynamicObject) {
					return value;
				}
				long id = Values.toLong(value);
				return id == 0L ? null : Long.valueOf(id);
			case "entry":
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				rows.forEach(r -> r.setParent(this));
				return rows;
			case "text":
			case "combo":
				return Values.string(value);
			case "multilang":
				return new OrmLocaleValue(Values.string(value));
			case "decimal":
				return Values.decimal(value);
			case "integer":
				return Values.decimal(value) == null ? 0 : Values.decimal(value).intValue();
			case "long":
				return Values.toLong(value);
			case "boolean":
				return Values.toBoolean(value);
			case "date":
				return Values.date(value);
			default:
				return value;
		}
	}

	/** Holds the value as it is given, without conversion (a property's setValueFast). */
	public void setFast(String name, Object value) {
		values.put(name, value);
		fast.add(name);
	}

	/** The value as held, without loading a reference. */
	public Object getRaw(String name) {
		return values.get(name);
	}

	/** The value of the property at this position of the type (for a query row, its column). */
	public Object get(int index) {
		return get(type.getProperties().get(index).getName());
	}

	public String getString(String name) {
		return Values.string(get(name));
	}

	public long getLong(String name) {
		return Values.toLong(get(name));
	}

	public int getInt(String name) {
		return (int) Values.toLong(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal d = Values.decimal(get(name));
		return d == null ? BigDecimal.ZERO : d;
	}

	public boolean getBoolean(String name) {
		return Values.toBoolean(get(name));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public LocaleString getLocaleString(String name) {
		return new LocaleString(getString(name));
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
