/*
 * Adds contract generation to a sourcing bill form: after the "tocontract" operation the bill is
 * checked by the service, and the service's return decides the next step. A Map opens a modal
 * conversion list that reports back under ACTION_BOTPLIST, a Long is a flow instance handed to
 * dispatch, and a String is shown as a message. dispatch runs a realtime background job whose
 * close returns as "taskcloseback". closedCallBack handles both returns: a chosen conversion rule
 * starts the flow and dispatches it, and a finished task refreshes the form. flowServiceCode and
 * getBillEntryName pick the flow code and entry name from the entity name.
 */
package kd.scm.sou.formplugin.edit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.sou.service.ISouToEasService;
import kd.scm.sou.service.SouToEasServiceImp;

import org.apache.commons.lang.StringUtils;

/**
 * 比价单生成合同
 *
 */
public class SouToEasContractEdit extends AbstractBillPlugIn implements ClickListener {
	/**
	 * Action id of the modal conversion list; closedCallBack matches it to read the chosen rule
	 * and target bill type.
	 */
	private static final String ACTION_BOTPLIST = "botpList";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Only "tocontract" is handled; any other operation key passes through untouched.
		String key = e.getOperateKey();
		ISouToEasService service = getToEasService();
		switch (key) {
		case "tocontract":
			// The check's "succed", "title" and "message" keys are read after the result branch
			// below.
			Map<String, Object> resultMap = service.verifyEASBill(new DynamicObject[]{this.getModel().getDataEntity()},
					this.getModel().getDataEntityType().getName(),this.getBillEntryName(), "contract",
					ResManager.loadKDString("采购合同", "SouToEasContractEdit_1", "scm-sou-formplugin"));
			
			List<Object> pkIds = new ArrayList<>();
			pkIds.add(this.getModel().getDataEntity().getPkValue());
			// The id list is wrapped in an Object[] so the service receives one argument holding
			// the list.
			Object result = service.toContractInfo(flowServiceCode(), resultMap, new Object[] { pkIds});
			if (result instanceof Map) {
				FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", (Map<String, Object>) result, new CloseCallBack(this, SouToEasContractEdit.ACTION_BOTPLIST), ShowType.Modal);
				this.getView().showForm(formParam);
			} else if (result instanceof Long) {
				dispatch((Long) result);
				getView().updateView();
			} else if (result instanceof String) {
				getView().showMessage("", (String) result, MessageTypes.Default);
			}

			// 返回错误信息
			if ("false".equals(resultMap.get("succed"))) {
				this.getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(),
						MessageTypes.Default);
			}
		}
	}

	/**
	 * Protected so a subclass can supply another service; each call builds a new instance.
	 */
	protected ISouToEasService getToEasService() {
		return new SouToEasServiceImp();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A finished task: the service reads the job's return data, the form refreshes, and any
		// non-blank text is shown.
		if (StringUtils.equals(e.getActionId(), "taskcloseback")) {
			String result = getToEasService().taskCallBack(e.getReturnData());
			this.getView().invokeOperation("refresh");
			if (StringUtils.isNotBlank(result)) {
				getView().showMessage(result);
			}
		}
		// Runs after the check above as well; "taskcloseback" matches no case here.
		switch (e.getActionId()) {
		case ACTION_BOTPLIST : //转换界面
			Object botpList_condition = e.getReturnData();//条件
			// No return data means the list closed without a choice, so nothing starts.
			if(botpList_condition == null){
				return;
			}
			Map<String, Object> result = (Map<String, Object>)botpList_condition;
			Object ruleNumber = result.get("rule");
			Object tobilltype = result.get("tobilltype");
			if(ruleNumber == null){
				return;
			}
			if(tobilltype.equals("contract")){
				try {
					// Order matters: the bill's primary key first, then the rule number, passed
					// with the flow code to the flow service's start method.
					List<Object> inputs = new ArrayList<Object>(1);
					inputs.add(this.getModel().getDataEntity().getPkValue());//表单Id
					inputs.add(ruleNumber);//转换规则名称
					Long instanceId = (Long)DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", new Object[] { flowServiceCode(), inputs});
					dispatch(instanceId);
					getView().updateView();
				} catch (Exception ex) {
					// Any failure while starting or dispatching is shown as an error notification
					// rather than thrown.
					this.getView().showErrorNotification(ex.getMessage());
				}
			}
		}
	}
	/**
	 * 根据自请求Id分发任务
	 * @param instanceId 自请求任务Id
	 */
	private void dispatch(Long instanceId) {
		// Builds a realtime job that runs SouTask with the flow instance id, shows it through a
		// job form that can go to the background, and returns on close as "taskcloseback".
		JobInfo jobInfo = new JobInfo();
		String routeAppId = getView().getFormShowParameter().getServiceAppId();
		jobInfo.setAppId(routeAppId);//应用标识
		jobInfo.setJobType(JobType.REALTIME);//任务类型
		jobInfo.setName(MessageFormat.format(ResManager.loadKDString("执行比价单:{0}生成合同", "SouToEasContractEdit_0", "scm-sou-formplugin"), (String) getModel().getValue("billno")));//任务名称
		// A random id keeps each dispatch a distinct job.
		jobInfo.setId(UUID.randomUUID().toString());//任务唯一Id
		jobInfo.setTaskClassname("kd.scm.sou.formplugin.task.SouTask");//任务执行类
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("time", 20);//自定义参数
		params.put("instanceId", instanceId);
		jobInfo.setParams(params);

		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setClickClassName("kd.scm.sou.formplugin.task.SouTaskClick");
		clientJobInfo.setCloseCallBack(closeCallBack);
		clientJobInfo.setCanBackground(true);
		JobForm.dispatch(clientJobInfo, getView());
	}
	
	/**
	 * 自动任务处理(启动流程)
	 * @return 流程service方法
	 */
	private String flowServiceCode() {
		// Entities other than the two listed yield an empty flow code.
		String name = this.getModel().getDataEntityType().getName();
		switch (name) {
		case "sou_compare":
			return "KD_SRM_SOU_COMPARE_CONTACT_ADD";
		case "sou_bidbillcfm":
			return "KD_SRM_SOU_BIDBILLCFM_CONTACT_ADD";
		default:
			return "";
		}
	}
	/**
	 * 获取分录实体
	 */
	protected String getBillEntryName() {
		// For example, "sou_compare" gives "materialentry"; unknown entities give an empty name.
		String name = this.getModel().getDataEntityType().getName();
		switch (name) {
		case "sou_compare":
			return "materialentry";
		case "sou_bidbillcfm":
			return "entryentity";
		default:
			return "";
		}
	}
	
}
