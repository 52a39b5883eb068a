// Stand-in for the host platform's IDataEntityProperty: one property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
	@Override
	String getName();

	/** Sets the property's value on the object, as it is given. */
	default void setValueFast(Object dataEntity, Object value) {
		((kd.bos.dataentity.entity.DynamicObject) dataEntity).setFast(getName(), value);
	}

	/** The property's value on the object, as it is held. */
	default Object getValueFast(Object dataEntity) {
		return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
	}

	IDataEntityType getParent();
}
