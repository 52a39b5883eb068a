// Stand-in for the host platform's EntryProp: an entry (a collection of rows of its own type).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
	private final EntityType itemType;

	public EntryProp(String name, EntityType itemType) {
		super(name, "entry");
		this.itemType = itemType;
	}

	public EntityType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
