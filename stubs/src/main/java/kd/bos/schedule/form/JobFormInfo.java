// Stand-in for the host platform's JobFormInfo: a job as the form that dispatches it sees it: the job, the click
// class that shows its progress and results, and the callback raised on the dispatching form when it closes.
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
	private final JobInfo jobInfo;
	private String clickClassName;
	private CloseCallBack closeCallBack;
	private boolean canBackground;

	public JobFormInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	/** The job's parameters. */
	public Map<String, Object> getParams() {
		return jobInfo.getParams();
	}

	public String getClickClassName() {
		return clickClassName;
	}

	public void setClickClassName(String clickClassName) {
		this.clickClassName = clickClassName;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public boolean isCanBackground() {
		return canBackground;
	}

	public void setCanBackground(boolean canBackground) {
		this.canBackground = canBackground;
	}
}
