// Stand-in for the host platform's SelectRowsEvent: the selection of an entry grid (the source) changed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public SelectRowsEvent(Object source) {
		super(source);
	}
}
