// Stand-in for the host platform's DataEntityPropertyCollection: the ordered properties of a type, also found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	/** The property of this name; "<name>_id" of a basedata property is its reference id property, as the host's. */
	public IDataEntityProperty get(String name) {
		IDataEntityProperty p = find(name);
		if (p == null && name.endsWith("_id") && find(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
			DynamicProperty id = new DynamicProperty(name, "long");
			id.setParent((DynamicObjectType) find(name.substring(0, name.length() - 3)).getParent());
			return id;
		}
		return p;
	}

	/** The declared property of exactly this name, or null. */
	public IDataEntityProperty find(String name) {
		for (IDataEntityProperty p : this) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/** The reference properties (base data, currency, org); includeEntry is for the host's entry properties. */
	public List<IDataEntityProperty> getComplexProperties(boolean includeEntry) {
		List<IDataEntityProperty> list = new ArrayList<>();
		for (IDataEntityProperty p : this) {
			if (p instanceof BasedataProp) {
				list.add(p);
			}
		}
		return list;
	}

	/** A basedata property also answers for its id key "<name>_id", as the host's reference id property does. */
	public boolean containsKey(String name) {
		return get(name) != null;
	}
}
