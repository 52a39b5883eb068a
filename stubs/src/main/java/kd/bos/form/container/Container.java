// Stand-in for the host platform's Container: a panel of a form and the controls in it (metadata "controls":
// {key: {"type": "container", "fields": [field keys]}}).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
	private final List<String> keys;

	public Container(List<String> keys) {
		this.keys = keys;
	}

	public List<Control> getItems() {
		List<Control> items = new ArrayList<>();
		for (String key : keys) {
			Control item = getView().getControl(key);
			items.add(item != null ? item : named(key));
		}
		return items;
	}

	private static Control named(String key) {
		Control control = new Control();
		control.bind(key, null);
		return control;
	}
}
