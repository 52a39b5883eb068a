// Stand-in for the host platform's FieldEdit: the control of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	/** The key of the field the control edits. */
	public String getFieldKey() {
		return getKey();
	}
}
