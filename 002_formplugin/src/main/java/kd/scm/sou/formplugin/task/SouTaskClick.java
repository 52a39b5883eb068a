/*
 * Handles a click on a background-task notice. While the task is still running, it opens a modal
 * progress form once. After the task ends, it reads the success ids from the task's JSON result,
 * opens one bill or a list of those bills, and then deletes the task. In either case, actions
 * queued on the main view are sent to the parent view when the two are different pages.
 */
package kd.scm.sou.formplugin.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.scm.common.util.BillFormUtil;

/**
 * 后台任务点击处理，展示成功单据
 */
public class SouTaskClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		super.click(e);
		// When queryTask returns null, the click does nothing beyond the superclass handling.
		TaskInfo tasInfo = queryTask();
		if (tasInfo != null) {
			if (!tasInfo.isTaskEnd())
				showProgress();
			else
				complete(tasInfo);
			IFormView view = getParentView();
			if (view != null && !StringUtils.equals(getMainView().getPageId(), view.getPageId()))
				getMainView().sendFormAction(view);
		}
	}

	private void showProgress() {
		// Skips opening the form when a progress form already exists, so repeated clicks do not
		// stack modal dialogs.
		if (!isExistProgressForm()) {
			IFormView view = getParentView();
			if (view != null && getJobFormInfo() != null) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("sch_taskprogress");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.getCustomParams().putAll(getJobFormInfo().getParams());
				showParameter.getCustomParams().put("sch_clientjobinfo",
						SerializationUtils.toJsonString(getJobFormInfo()));
				showParameter.getCustomParams().put("sch_taskid", getTaskId());
				view.showForm(showParameter);
				// Records the new progress page id.
				setProgressPageId(showParameter.getPageId());
			}
		}
	}

	private void complete(TaskInfo tasInfo) {
		IFormView view = getParentView();
		// With no parent view, result forms open on the main view instead.
		if (view == null) view = getMainView();
		String strData = tasInfo.getData();
		if (StringUtils.isNotBlank(strData)) {
			// The task data is parsed as a JSON map whose "successIds" entry is read as a list of
			// id strings.
			Map<String,Object> data = (Map<String,Object>)SerializationUtils.fromJsonString(strData, Map.class);
			List<String> ids = (List<String>) data.get("successIds");
			if(StringUtils.isNotBlank(ids))
				showResultDetailForm(view,ids);
		}
	}

	/**
	 * 成功单据展示：单张打开单据，多张打开列表
	 */
	private void showResultDetailForm(IFormView view, List<String> ids) {
		if (ids != null && ids.size() > 0) {
			// Long.parseLong throws on any id that is not numeric.
			List<Long> pkIds = ids.stream()
					.map(id -> Long.parseLong(id))
					.collect(Collectors.toList());
			// For example, ["101"] opens bill 101 modally, while ["101","102"] opens a list
			// filtered by both ids.
			if (pkIds.size() == 1) {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId(view.getEntityId());
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setPkId(pkIds.get(0));
				view.showForm(showParameter);
			} else {
				Map<String,Object> customeParam = new HashMap<>();
				customeParam.put("id",pkIds);
				ListShowParameter listParam = BillFormUtil
						.assembleShowListFormParam(view.getEntityId(), customeParam, null);
				view.showForm(listParam);
			}
		}

		// Runs even when the id list is null or empty.
		TaskClientProxy.delTask(getMainView(), getTaskId());
	}
}
