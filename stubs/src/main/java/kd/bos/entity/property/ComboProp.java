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

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}
}
