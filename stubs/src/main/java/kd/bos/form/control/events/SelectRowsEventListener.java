// Stand-in for the host platform's SelectRowsEventListener: hears the selection of an entry grid change.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
	void selectRowsChange(SelectRowsEvent evt);
}
