// Stand-in for the host platform's Tab: a tab control; the active page is what the user sees.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
	private String currentTab;
	private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

	public void activeTab(String pageKey) {
		currentTab = pageKey;
	}

	public String getCurrentTab() {
		return currentTab;
	}

	public void addTabSelectListener(TabSelectListener listener) {
		tabSelectListeners.add(listener);
	}

	/** The user selects a page: it becomes the active one and the listeners hear tabSelected. */
	public void select(String pageKey) {
		activeTab(pageKey);
		TabSelectEvent event = new TabSelectEvent(this, pageKey);
		tabSelectListeners.forEach(l -> l.tabSelected(event));
	}
}
