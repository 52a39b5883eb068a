// Stand-in for the host platform's ComboEdit: the drop-down of a combo field, whose items a plug-in may replace.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
	private List<ComboItem> comboItems;

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	/** The items set by a plug-in, or null when the field's own items show. */
	public List<ComboItem> getComboItems() {
		return comboItems;
	}
}
