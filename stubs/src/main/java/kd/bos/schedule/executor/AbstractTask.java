// Stand-in for the host platform's AbstractTask: a scheduled task, run by the stand-in's scheduler (stub.Operations)
// or as a dispatched job (JobForm), where what it feeds back goes into its TaskInfo.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {
	private TaskInfo taskInfo;

	public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

	/** Binds the task to the run that reports its progress, as the host does before running a job. */
	public void bind(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
		if (taskInfo != null) {
			taskInfo.setProgress(progress);
			if (desc != null) {
				taskInfo.setDesc(desc);
			}
		}
	}

	public void feedbackCustomdata(Map<String, Object> data) {
		if (taskInfo != null) {
			taskInfo.setData(SerializationUtils.toJsonString(data));
		}
	}

	/** Whether the user asked the running task to stop; the stand-in's jobs run to their end. */
	public boolean isStop() {
		return false;
	}

	/** Stops the task at the user's request. */
	public void stop() {
		throw new KDException("stopped");
	}
}
