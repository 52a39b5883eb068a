// Stand-in for the host platform's JobForm: dispatches a job from a form. A realtime job runs here at once: its task
// runs (feeding back progress and custom data into its TaskInfo), then its click class is clicked (as the user clicks
// the ended job in the task bar), then the job's close callback is raised on the dispatching form's plug-in with
// the return data {"taskinfo": the task as JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.event.ClickEventArgs;

public class JobForm {
	private JobForm() {
	}

	public static void dispatch(JobFormInfo info, IFormView view) {
		TaskInfo task = new TaskInfo();
		task.setId(UUID.randomUUID().toString());
		task.setJobId(info.getJobInfo().getId());
		TaskClientProxy.addTask(task);
		AbstractTask runner = create(info.getJobInfo().getTaskClassname());
		runner.bind(task);
		try {
			runner.execute(RequestContext.get(), info.getParams() == null ? new HashMap<>() : info.getParams());
		} finally {
			task.setTaskEnd(true);
		}
		if (info.getClickClassName() != null) {
			AbstractTaskClick click = create(info.getClickClassName());
			click.bind(info, task.getId(), view, view);
			click.click(new ClickEventArgs(view));
		}
		if (info.getCloseCallBack() != null) {
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("taskinfo", SerializationUtils.toJsonString(task));
			ClosedCallBackEvent event = new ClosedCallBackEvent(view, info.getCloseCallBack().getActionId(), returnData);
			((AbstractFormPlugin) info.getCloseCallBack().getPlugin()).closedCallBack(event);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T create(String className) {
		try {
			return (T) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className, e);
		}
	}
}
