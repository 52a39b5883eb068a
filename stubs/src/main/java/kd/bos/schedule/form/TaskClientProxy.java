// Stand-in for the host platform's TaskClientProxy: the tasks of the user's task bar, by id.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
	private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

	private TaskClientProxy() {
	}

	static void addTask(TaskInfo task) {
		TASKS.put(task.getId(), task);
	}

	/** The task, or null when it is not (or no longer) in the task bar. */
	public static TaskInfo queryTask(String taskId) {
		return TASKS.get(taskId);
	}

	/** Takes the task off the task bar. */
	public static void delTask(IFormView mainView, String taskId) {
		TASKS.remove(taskId);
	}
}
