// Stand-in for the host platform's TabSelectEvent: the user selected a page of a tab control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
	private final String tabKey;

	public TabSelectEvent(Object source, String tabKey) {
		super(source);
		this.tabKey = tabKey;
	}

	/** The key of the selected page. */
	public String getTabKey() {
		return tabKey;
	}
}
