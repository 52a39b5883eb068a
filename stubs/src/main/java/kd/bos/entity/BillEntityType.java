// Stand-in for the host platform's BillEntityType: the type of a bill (an entity with a bill status).
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
	public BillEntityType(String name, String table, String displayName, String appId, String mainOrg) {
		super(name, table, displayName, appId, mainOrg);
	}
}
