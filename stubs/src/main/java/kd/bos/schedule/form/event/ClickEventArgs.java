// Stand-in for the host platform's ClickEventArgs: the user clicked a job's entry in the task bar.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
	private final String taskId;

	public ClickEventArgs(Object source, String taskId) {
		super(source);
		this.taskId = taskId;
	}

	public String getTaskId() {
		return taskId;
	}
}
