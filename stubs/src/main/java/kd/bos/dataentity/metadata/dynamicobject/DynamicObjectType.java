// Stand-in for the host platform's DynamicObjectType: the type of a DynamicObject, built from metadata or from a
// query's columns.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private DynamicObjectType parent;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.find(name);
	}

	public void addProperty(DynamicProperty property) {
		property.setParent(this);
		properties.add(property);
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	public void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}
}
