// Stand-in for the host platform's ListRowClickEvent: a click on a row of a bill list.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowClickEvent extends EventObject {
	public ListRowClickEvent(Object source) {
		super(source);
	}
}
