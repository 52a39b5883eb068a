// Stand-in for the host platform's DynamicProperty: a property of a metadata type; kind is the metadata type code
// (text, integer, long, decimal, boolean, date, combo, basedata, entry, raw).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String kind;
	private DynamicObjectType parent;
	private Object defaultValue;

	public DynamicProperty(String name, String kind) {
		this.name = name;
		this.kind = kind;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	@Override
	public DynamicObjectType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
