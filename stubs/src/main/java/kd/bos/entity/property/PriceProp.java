// Stand-in for the host platform's PriceProp: a decimal property holding a unit price.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PriceProp extends DynamicProperty {
	public PriceProp(String name) {
		super(name, "decimal");
	}
}
