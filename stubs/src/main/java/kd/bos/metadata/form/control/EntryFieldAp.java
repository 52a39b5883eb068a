// Stand-in for the host platform's EntryFieldAp: the column of a field in an entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<EntryFieldAp> {
	private final Field<?> field;

	public EntryFieldAp(Field<?> field) {
		this.field = field;
		setKey(field.getKey());
		setName(field.getName());
	}

	public Field<?> getField() {
		return field;
	}
}
