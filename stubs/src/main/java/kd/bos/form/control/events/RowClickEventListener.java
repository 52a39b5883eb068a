// Stand-in for the host platform's RowClickEventListener: told of clicks on entry grid rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {
	default void entryRowClick(RowClickEvent evt) {
	}
}
