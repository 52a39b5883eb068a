// Stand-in for the host platform's ComboProp: a field whose value is one of its items, stored as a String.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
	private final List<ValueMapItem> comboItems;

	public ComboProp(String name, List<ValueMapItem> comboItems) {
		super(name, "combo");
		this.comboItems = comboItems;
	}

	/** The display name of the item with this value, or null. */
	public String getItemByName(String value) {
		for (ValueMapItem item : comboItems) {
			if (item.getValue().equals(value)) {
				return item.getName().getLocaleValue();
			}
		}
		return null;
	}

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}
}
