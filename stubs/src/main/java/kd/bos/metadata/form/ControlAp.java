// Stand-in for the host platform's ControlAp: the layout of a control on a form: its key, caption and visibility.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
	private String key;
	private LocaleString name;
	private String visible = "";
	private boolean hidden;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	/** The states in which the control shows (blank: the default, shown). */
	public String getVisible() {
		return visible;
	}

	/** The visibility as a bit mask; 0 is never shown. */
	public int getVisibleValue() {
		return visible == null || visible.isEmpty() ? 0xFFFF : Integer.parseInt(visible);
	}

	public boolean isHidden() {
		return hidden;
	}
}
