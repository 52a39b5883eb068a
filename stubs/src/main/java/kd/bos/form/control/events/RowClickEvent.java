// Stand-in for the host platform's RowClickEvent: a click on a row of an entry grid.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
	public RowClickEvent(Object source) {
		super(source);
	}
}
