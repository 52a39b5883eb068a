// Stand-in for the host platform's IDataEntityProperty: one property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	IDataEntityType getParent();
}
