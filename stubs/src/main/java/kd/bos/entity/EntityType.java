// Stand-in for the host platform's EntityType: a bill, base data or entry type from metadata. table names the
// stored records (or stored entry rows) this type reads, which may belong to another entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	private final String table;

	public EntityType(String name, String table) {
		super(name);
		this.table = table;
	}

	public String getTable() {
		return table;
	}
}
