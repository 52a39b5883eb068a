// Stand-in for the host platform's ComboField: a drop-down field and its items.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field<ComboField> {
	private final List<ComboItem> items;

	public ComboField(List<ComboItem> items) {
		this.items = items;
	}

	public List<ComboItem> getItems() {
		return items;
	}
}
