// Stand-in for the host platform's AbstractTaskClick: what a click on a job's entry in the task bar does; the host
// hands it the job, its task and the forms it was dispatched from.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {
	private JobFormInfo jobFormInfo;
	private String taskId;
	private IFormView parentView;
	private IFormView mainView;
	private String progressPageId;

	void bind(JobFormInfo jobFormInfo, String taskId, IFormView parentView, IFormView mainView) {
		this.jobFormInfo = jobFormInfo;
		this.taskId = taskId;
		this.parentView = parentView;
		this.mainView = mainView;
	}

	public void click(ClickEventArgs e) {
	}

	public TaskInfo queryTask() {
		return TaskClientProxy.queryTask(taskId);
	}

	public JobFormInfo getJobFormInfo() {
		return jobFormInfo;
	}

	public String getTaskId() {
		return taskId;
	}

	public IFormView getParentView() {
		return parentView;
	}

	public IFormView getMainView() {
		return mainView;
	}

	/** Whether the progress form this click showed is still shown. */
	public boolean isExistProgressForm() {
		return progressPageId != null;
	}

	public void setProgressPageId(String pageId) {
		this.progressPageId = pageId;
	}
}
