// Stand-in for the host platform's CountDownEvent: a count-down reached its end; the source is the CountDown.
package kd.bos.ext.form.control.events;

import java.util.EventObject;

public class CountDownEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public CountDownEvent(Object source) {
		super(source);
	}
}
