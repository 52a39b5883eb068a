// Stand-in for the host platform's TabSelectListener: told when the user selects a page of a tab control.
package kd.bos.form.control.events;

public interface TabSelectListener {
	void tabSelected(TabSelectEvent event);
}
