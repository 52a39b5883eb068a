// Stand-in for the host platform's TaskInfo: a run of a job: its id, the job's id, the progress its task reported,
// whether it has ended, and the custom data the task fed back (as JSON).
package kd.bos.schedule.api;

public class TaskInfo {
	private String id;
	private String jobId;
	private int progress;
	private String desc;
	private boolean taskEnd;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isTaskEnd() {
		return taskEnd;
	}

	public void setTaskEnd(boolean taskEnd) {
		this.taskEnd = taskEnd;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
