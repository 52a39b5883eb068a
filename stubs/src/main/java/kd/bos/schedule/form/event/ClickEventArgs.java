// Stand-in for the host platform's ClickEventArgs: the user clicked a job's entry in the task bar.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
	public ClickEventArgs(Object source) {
		super(source);
	}
}
