// Stand-in for the host platform's Tab: a tab control; the active page is what the user sees.
package kd.bos.form.control;

public class Tab extends Control {
	private String currentTab;

	public void activeTab(String pageKey) {
		currentTab = pageKey;
	}

	public String getCurrentTab() {
		return currentTab;
	}
}
