// Stand-in for the host platform's FieldEdit: the control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private LocaleString caption;

	/** The caption the field shows (its column header in a grid). */
	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	/** The key of the field the control edits. */
	public String getFieldKey() {
		return getKey();
	}
}
