/*
 * Drives the edit form of the bid confirmation bill (sou_bidbillcfm). It shows or hides toolbar
 * items from the API configuration and blocks downstream actions by bid status and supplier
 * classification. After a successful operation it runs an action picked by the operation key; most
 * actions open a dialog whose CloseCallBack action id routes the close back into closedCallBack.
 * That callback reloads the bill, and after a bid audit it also notifies suppliers and releases
 * the mutex lock that audit took. Order generation either pushes at once or first opens a rule
 * picker, whose return value reaches pushOrder through the same callback.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouBidCfmBillUtil;
import kd.scm.sou.common.SouContactChangeUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.SouSendMessageUtil;

/**
 * 竞价审核模式
 */
public class SouBidBillCfmEdit extends SouCoreBillEditPlugin {

	/**
	 * Overrides without calling super, so no parent initialize logic runs for this form.
	 */
	@Override
	public void initialize() {
	}

	/**
	 * Overrides without calling super, so no parent logic runs after new data is created.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// With EAS configured, the order, push, supply-list and contract buttons are shown;
		// otherwise all four are hidden.
		if (ApiConfigUtil.hasEASConfig()) {
			this.getView().setVisible(Boolean.TRUE, "bar_toorder");
			this.getView().setVisible(Boolean.TRUE, "eas_push");
			this.getView().setVisible(Boolean.TRUE, "bar_supplier");
			this.getView().setVisible(Boolean.TRUE,"bar_tocontract");

		} else {
			this.getView().setVisible(Boolean.FALSE, "bar_toorder");
			this.getView().setVisible(Boolean.FALSE, "bar_supplier");
			this.getView().setVisible(Boolean.FALSE, "eas_push");
			this.getView().setVisible(Boolean.FALSE,"bar_tocontract");
		}

		if(ApiConfigUtil.hasCQScmConfig()){
			this.getView().setVisible(Boolean.TRUE, "baritemap");
		}else{
			this.getView().setVisible(Boolean.FALSE, "baritemap");
		}
		
		// 该配置下隐藏生成采购合同按钮
		if(ApiConfigUtil.hasXKScmConfig()){
			// Placed after the EAS branch so it hides the contract button even when that branch
			// has just shown it.
			this.getView().setVisible(Boolean.FALSE,"bar_tocontract");
		}
		SouBidBillUtil.updateBidStatus();
	}

	@Override
	protected String getStatusTabVal() {
		// Supplies the prefix of the status tab key; closedCallBack appends "tab", so a stored
		// status of X selects the tab "xtab".
		DynamicObject bidBill = this.getModel().getDataEntity();
		return bidBill.getString("bidstatus").toLowerCase();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// Loads the full entity so the bid status read here is current.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		String bidStatus = dataEntity.getString("bidstatus");
		// 供应清单（中标）
		if (StringUtils.equals(itemKey, "bar_supplier")) {
			// Only confirmed or executed bills may generate a supply list; cancelling the event
			// stops the toolbar operation from running.
			if (!StringUtils.equals(bidStatus, BidStatusEnum.CONFIRMED.getVal())
					&& !StringUtils.equals(bidStatus, BidStatusEnum.EXECUTED.getVal())) {
				this.getView().showMessage(new LocaleString(
						ResManager.loadKDString("当前单据不是已定标/已执行状态，不能生成供货清单。", "SouBidBillCfmEdit_4", "scm-sou-formplugin")).toString());
				evt.setCancel(true);
				return;
			}
		}
		// 采购合同
		if (StringUtils.equals(itemKey, "bar_tocontract")) {
			// The contract button follows the same status rule as the supply list, and returns
			// early so the supplier check below is skipped.
			if (!StringUtils.equals(bidStatus, BidStatusEnum.CONFIRMED.getVal())&& !StringUtils.equals(bidStatus, BidStatusEnum.EXECUTED.getVal())) {
				this.getView().showMessage(new LocaleString(
						ResManager.loadKDString("当前单据不是已定标/已执行状态，不能生成采购合同。", "SouBidBillCfmEdit_16", "scm-sou-formplugin")).toString());
				evt.setCancel(true);
				return;
			}
		}
		// 潜在供应商
		if (StringUtils.equals(itemKey, "bar_toorder") || StringUtils.equals(itemKey, "bar_supplier")
				|| StringUtils.equals(itemKey, "baritemap")||StringUtils.equals(itemKey, "bar_tocontract")) {
			// This check covers all four downstream items; it cancels the event and shows an
			// error, but does not return, because nothing else follows.
			if (this.hasQZGYS()) {
				evt.setCancel(true);
				this.getView().showErrorNotification(ResManager.loadKDString("中标供应商为潜在供应商，认证为正式供应商才能关联下游单据。", "SouBidBillCfmEdit_5", "scm-sou-formplugin"));
			}
		}
	}

	// 校验是否存在中标且中标供应商为潜在供应商的情况。
	public boolean hasQZGYS() {
		// Scans the supplier entry rows and returns true on the first row that both won the bid
		// and has supplier classification number "QZGYS"; an empty entry gives false.
		DynamicObjectCollection supplierRows = this.getModel().getEntryEntity("entryentity1");
		String winStatus = SupBidStatusEnum.WINTHEBID.getVal();
		for (DynamicObject supplierRow : supplierRows) {
			// 是否存在中标供应商为潜在供应商的情况
			boolean isHasQZGYS = winStatus.equals(supplierRow.getString("supentrystatus"))
					// 供应商分类
					&& "QZGYS".equals(supplierRow.getString("entrysupplier.supplier_status.number"));

			if (isHasQZGYS) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 生成订单
	 */
	protected void toOrder() {
		// Reloads the bill from the database with header and entryentity fields so verification
		// sees saved data, not unsaved form edits.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		QFilter prodfilter = new QFilter("id", "=", dataEntity.getPkValue());
		String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbillcfm", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbillcfm", "entryentity", false);
		DynamicObject[] prodArray = BusinessDataServiceHelper.load("sou_bidbillcfm", selectFields,
				new QFilter[] { prodfilter });
		Map<String, Object> resultMap = SouBidCfmBillUtil.verifyEASOrder(prodArray);
		// The verify result holds "succed" as the string "true" or "false"; an empty "botp" means
		// push directly with no rule, otherwise the rule list goes to a picker page.
		if (resultMap.get("succed").equals("true")) {
			if (resultMap.get("botp").equals("")) {
				IFormView view = this.getView();
				BillModel model = (BillModel) this.getModel();
				DynamicObject currentBill = model.getDataEntity(true);
				// The direct push uses the form's in-memory entity, not the reloaded array, and
				// passes a null rule number.
				SouBidCfmBillUtil.toOrder(new DynamicObject[]{currentBill}, "entryentity", null, view);
			} else {
				openBotpListPage(CommonUtil.objs2str(new Object[] { dataEntity.getPkValue() }),
						(List<Object>) resultMap.get("botp"), "order");
			}
		}
		// On failure the title and message from the verify result are shown as a plain message.
		if (resultMap.get("succed").equals("false")) {
			this.getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(),
					MessageTypes.Default);
			return;
		}

	}

	/**
	 * Opens the rule picker modally; its close is handled under ACTION_BOTPLIST in closedCallBack,
	 * which reads back "rule" and "pkstr".
	 */
	protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
		Map<String, Object> param = new HashMap<>();
		param.put("rules", ruleList);
		param.put("srctype", "request");
		param.put("tobilltype", toBillType);
		param.put("pkstr", pkStr);
		FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param,
				new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
		this.getView().showForm(formParam);
	}

	/**
	 * Operation keys matched in afterDoOperation; BIDAUDIT is also the mutex operation name used
	 * by audit and closedCallBack.
	 */
	private static final String BIDAUDIT = "bidaudit";
	private static final String RETURNCASH = "returncash";
	private static final String PUSH = "push";
	private static final String TERMINATE = "terminate";
	private static final String BIDHALL = "bidhall";
	private static final String ACTION_BOTPLIST = "botpList";
	private static final String MYTRACKUP = "mytrackup";

	/**
	 * Both checks run before the dialog: a zero deposit is rejected first, then any status other
	 * than confirmed or executed.
	 */
	private void retDeposit() {

		IDataModel model = this.getModel();
		IFormView view = this.getView();
		Object bidStatus = model.getValue("bidstatus");
		BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(model.getValue("cashdeposit"));
		if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
			view.showErrorNotification(new LocaleString(
					ResManager.loadKDString("保证金为零，无须退保证金", "SouBidBillCfmEdit_0", "scm-sou-formplugin")).toString());
			return;
		}
		if (!bidStatus.toString().equals(BidStatusEnum.CONFIRMED.getVal())
				&& !bidStatus.equals(BidStatusEnum.EXECUTED.getVal())) {
			view.showErrorNotification(new LocaleString(
					ResManager.loadKDString("未定标，无法退保证金", "SouBidBillCfmEdit_1", "scm-sou-formplugin")).toString());
			return;
		}
		// No currency is needed here, so an empty string is passed as curr.
		openDealPage("sou_retdeposit", "retDepositActionId", "", ShowType.Modal);

	}

	private void audit() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// Status and auto-confirm are queried fresh from the database, so a change saved elsewhere
		// after this form loaded is still caught.
		DynamicObject newInfo = QueryServiceHelper.queryOne("sou_bidbillcfm", "id,bidstatus,autoconfirm",
				new QFilter[] { new QFilter("id", "=", model.getDataEntity().getPkValue()) });
		String bidStatus = newInfo.getString("bidstatus");
		boolean autoConfirm = newInfo.getBoolean("autoconfirm");
		// Only a bill in evaluation can be confirmed, and bills set to auto-confirm are refused
		// manual confirmation.
		if (!BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
			view.showErrorNotification(new LocaleString(
					ResManager.loadKDString("不是评标中，无法定标", "SouBidBillCfmEdit_2", "scm-sou-formplugin")).toString());
			return;
		}
		if(autoConfirm) {
			view.showErrorNotification(new LocaleString(
					ResManager.loadKDString("自动定标的项目不允许手动定标审批", "SouBidBillCfmEdit_13", "scm-sou-formplugin")).toString());
			return;
		}
		// The bill currency is handed to the confirmation dialog through openDealPage.
		Object curr = model.getDataEntity(true).getDynamicObject("curr").getPkValue();
		
		String quotemode = model.getDataEntity(true).getString("quotemode");
		StringBuilder lockMsg = new StringBuilder(1);
		// Takes the BIDAUDIT lock on this bill, so two users cannot run the audit on it at once;
		// on failure lockMsg holds the reason shown. The lock is released only in the
		// bidAuditActionId branch of closedCallBack.
		if (!MutexHelper.require(model.getDataEntityType().getName(),
				String.valueOf(model.getDataEntity().getPkValue()), BIDAUDIT, lockMsg)) {
			view.showErrorNotification(lockMsg.toString());
			return;
		}
		// Quote mode "1" opens the whole-bill confirmation page; any other value opens the
		// per-entry page.
		if (StringUtils.equals(quotemode, "1")) {
			//单报价模式
			openDealPage("sou_bidconfirm", "bidAuditActionId", curr, ShowType.Modal);

		}else {
			//分报价模式
			openDealPage("sou_bidconfirmbyentry", "bidAuditActionId", curr, ShowType.Modal);

		}

	}

	/**
	 * Opens the exception dialog unless the bill has already ended; an ended bill is silently
	 * ignored.
	 */
	private void terninate() {
		Object bidStatus = this.getModel().getValue("bidstatus");
		if (!bidStatus.toString().equals(BidStatusEnum.END.getVal())) {
			openDealPage("sou_exception", "bidTerminateAtionId", "", ShowType.Modal);
		}
	}

	/**
	 * Each dialog receives the bill id and currency; actionId decides which closedCallBack branch
	 * handles its close.
	 */
	private void openDealPage(String pageKey, String actionId, Object curr, ShowType type) {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("bidBillId", this.getModel().getDataEntity().getPkValue());
		paramMap.put("curr", curr);
		this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,
				new CloseCallBack(this, actionId), type));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// 判断操作结果
		if (afterDoOperationEventArgs.getOperationResult() == null
				|| !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		switch (operateKey) {
		case BIDAUDIT:
			audit();
			break;
		case RETURNCASH:
			retDeposit();
			break;
		case BIDHALL:
			SouBidBillUtil.openBidHall("sou_bidbillcfm", getView(), getModel().getDataEntity(), new CloseCallBack(this, "bidHallAtionId"));
			break;
		case TERMINATE:
			terninate();
			break;
		case "toeasorder":
			toOrder();
			break;
		case MYTRACKUP:
			trackUp();
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		IDataModel dataModel = getModel();
		// The new value is read from the model; clearing the contact gives a non-DynamicObject
		// value, which is ignored.
		Object value = dataModel.getValue(name);
		switch (name) {
		case "supcontacter":
			// 供应商联系人-change
			if (value instanceof DynamicObject) {
				SouContactChangeUtil.ContactChange(dataModel, (DynamicObject) value);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		IFormView view = this.getView();
		BillModel model = (BillModel) this.getModel();
		switch (actionId) {
		case "bidAuditActionId":
			// Reloads before messaging so the supplier rows read by beforeSendMessage reflect what
			// the confirmation dialog saved.
			model.load(model.getPKValue());
			view.updateView();
			// 给供应商发消息
			this.beforeSendMessage();
			// The "isStrict" option set to "false" is passed to both message operations, which
			// notify winning and losing suppliers.
			OperateOption option = OperateOption.create();
			option.setVariableValue("isStrict", "false");
			OperationServiceHelper.executeOperate("sendmsgtowin", "sou_bidbillcfm",
					new DynamicObject[] { model.getDataEntity() }, option);
			OperationServiceHelper.executeOperate("sendmsgtofail", "sou_bidbillcfm",
					new DynamicObject[] { model.getDataEntity() }, option);
			// Releases the lock taken in audit, using the same entity name, BIDAUDIT key and bill
			// id.
			MutexHelper.release(model.getDataEntityType().getName(), BIDAUDIT,
					String.valueOf(model.getPKValue()));
			break;
		case "bidHallAtionId":
		case "bidTerminateAtionId":
		case "retDepositActionId":
			// These dialogs may have changed the bill, so it is reloaded and the view refreshed.
			model.load(model.getPKValue());
			view.updateView();
            break;
        case ACTION_BOTPLIST:
            Object returnData = closedCallBackEvent.getReturnData();
            // A picker closed without a choice returns null and leaves here, skipping the tab
            // activation and the reset of the changed flag below.
            if (returnData == null) {
                return;
            }
            Map<String, Object> result = (Map<String, Object>) returnData;
            Object ruleNumber = result.get("rule");
            if (ruleNumber == null)
                return;
            // The picker returns the ids as the comma-joined string built in toOrder, split back
            // into an array here.
            Object[] pks = CommonUtil.str2objs(String.valueOf(result.get("pkstr")), ",");
            pushOrder(pks, String.valueOf(ruleNumber));
            break;
		default:
			break;
		}
		// Activates the tab for the reloaded status, then clears the changed flag so the reload
		// does not prompt a save.
		BillFormUtil.activeTab(this.getView(), "status_tabap", getStatusTabVal() + "tab");
		model.setDataChanged(false);
	}

    private void pushOrder(Object[] pks, String botpNumber) {
        // Reloads the selected bills and pushes them with the rule chosen in the picker.
        DynamicObject[] objs = this.getSelectData(pks);
        IFormView view = this.getView();
        SouBidCfmBillUtil.toOrder(objs, "entryentity", botpNumber, view);
    }

    protected DynamicObject[] getSelectData(Object[] ids) {
        List<Object> idList = new ArrayList<>();
        // A null id array falls back to the current bill alone.
        if (ids != null) {
            Collections.addAll(idList, ids);
        } else {
            idList.add(getModel().getDataEntity().getPkValue());
        }
        List<Long> idLists = CommonUtil.getLongList(idList);
        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbillcfm", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbillcfm", "entryentity", false);
        // Builds the filter map shape {"id": {"in": ids}} expected by ORMUtil.load, with the ids
        // converted to Long.
        Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", idLists);
        filterMap.put("id", idMap);
        return ORMUtil.load("sou_bidbillcfm", selectFields, filterMap);
    }

	private void trackUp() {
		Long pkId = (Long) getModel().getDataEntity().getPkValue();
		List<String> errMsgList = new ArrayList<>();
		List<String> noPermBill = new ArrayList<>();
		// Each missing view permission records both the bill type to drop and its message; with no
		// notice permission, only "sou_notice" is dropped.
		if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbillcfm", "sou_bidbill")) {
			noPermBill.add("sou_bidbill");
			errMsgList.add(ResManager.loadKDString("您没有[竞价发布]的[查询]操作的功能权限",
					"SouBidBillCfmEdit_11", "scm-sou-formplugin"));
		}
		if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbillcfm", "sou_notice")) {
			noPermBill.add("sou_notice");
			errMsgList.add(ResManager.loadKDString("您没有[公告管理]的[查询]操作的功能权限",
					"SouBidBillCfmEdit_12", "scm-sou-formplugin"));
		}
		String errMsg = String.join("，", errMsgList);
		// 查询来源单据ID
		Map<String, HashSet<Long>> result = getTrackUpBill(pkId);
		// Drops entries the user may not view; an error alone is shown only when a permission was
		// missing and nothing viewable remains.
		result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
		if (!noPermBill.isEmpty() && result.isEmpty()) {
			getView().showErrorNotification(errMsg);
			return;
		}
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("param", result);
		// When some entries remain, any permission messages travel to the tracker page as
		// "permMsg" instead of blocking it.
		if (!errMsgList.isEmpty()) customParams.put("permMsg", errMsg);

		FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null,
				ShowType.MainNewTabPage);
		this.getView().showForm(formParam);
	}

	private Map<String, HashSet<Long>> getTrackUpBill(Long pk) {
		Map<String, HashSet<Long>> resultMap = new HashMap<>();
		// 竞价发布
		HashSet<Long> bidBillSet = new HashSet<>();
		// The bill's own id is recorded under "sou_bidbill" and also used as the source id for the
		// notice lookup below.
		bidBillSet.add(pk);
		resultMap.put("sou_bidbill", bidBillSet);
		// 公告
		Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", new Long[]{pk});
		// With no notice target found, only the bid bill entry is returned.
		if (noticeResult == null || noticeResult.isEmpty() || noticeResult.get("sou_notice") == null) {
			return resultMap;
		}
		resultMap.put("sou_notice", noticeResult.get("sou_notice"));
		return resultMap;
	}

	/**
	 * 给供应商发竞价结果消息
	 */
	private void beforeSendMessage() {
		// 得到当前单据
		IDataModel model = this.getModel();
		// Reads the bill reloaded in closedCallBack; only rows with a supplier get a message.
		DynamicObject dataEntity = model.getDataEntity();
		String billno = dataEntity.getString("billno");

		DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.get("entryentity1");
		for (DynamicObject supplierDO : entryentity) {
			DynamicObject entrysupplier = supplierDO.getDynamicObject("entrysupplier");
			long supenroll = supplierDO.getLong("supenroll.id");
			if (entrysupplier != null) {
				long bizPartnerPkId = entrysupplier.getLong("bizpartner_id");

				List<Long> ids = new ArrayList<>();
				ids.add(supenroll);
				// The quotation bill is matched by the same bill number and queried once per
				// supplier row; if none is found, that row gets no message.
				DynamicObject quoBidBillDO = QueryServiceHelper.queryOne("quo_bidbill", "id,billno,name",
						new QFilter[]{new QFilter("billno", "=", billno)});

				//报名状态
				String adoptStr;
				// Status "F" takes the won label and "G" the not-won label; rows in any other
				// status are skipped.
				if ("F".equals(supplierDO.getString("supentrystatus"))) {
					adoptStr = ResManager.loadKDString("已中标", "SouBidBillCfmEdit_14", "scm-sou-formplugin");
				} else if ("G".equals(supplierDO.getString("supentrystatus"))) {
					adoptStr = ResManager.loadKDString("未中标", "SouBidBillCfmEdit_15", "scm-sou-formplugin");
				} else {
					continue;
				}

				if (quoBidBillDO != null) {
					String content = MessageFormat.format(
							ResManager.loadKDString("竞价查询单（项目名称：{0}，项目编号：{1}）的结果状态为{2}，请您查阅。", "SouBidBillCfmEdit_7", "scm-sou-formplugin"),
							quoBidBillDO.getString("name"), quoBidBillDO.getString("billno"), adoptStr);

					Map<String, String> msgParams = new HashMap<>();
					// The sender is the bill's person, or the creator when no person is set.
					DynamicObject person = dataEntity.getDynamicObject("person");
					if (person != null) {
						msgParams.put("senderId", String.valueOf(person.getPkValue()));
						msgParams.put("senderName", person.getString("name"));
					} else {
						DynamicObject creator = dataEntity.getDynamicObject("creator");
						msgParams.put("senderId", String.valueOf(creator.getPkValue()));
						msgParams.put("senderName", creator.getString("name"));
					}
					msgParams.put("title",
							ResManager.loadKDString("竞价结果通知", "SouBidBillCfmEdit_6", "scm-sou-formplugin"));
					msgParams.put("content", content);
					msgParams.put("failMsgTitle",
							ResManager.loadKDString("竞价结果通知发送失败，请通知业务部门跟进", "SouBidBillCfmEdit_10", "scm-sou-formplugin"));
					msgParams.put("failMsgContent", String.format(
							ResManager.loadKDString("以下为发送失败信息：%1$s", "SouBidBillCfmEdit_9", "scm-sou-formplugin"), content));
					// The link opens the quotation bill by its id on the current client URL.
					msgParams.put("contentUrl",
							RequestContext.get().getClientUrl() + "?formId=" + "quo_bidbill" + "&pkId="
									+ quoBidBillDO.getLong("id"));
					msgParams.put("toMob", "false");
					msgParams.put("hasBizDataId", "false");
					Set<Long> bizPartnerPkIds = new HashSet<>();
					bizPartnerPkIds.add(bizPartnerPkId);
					// Each call targets one supplier's business partner, with that row's
					// enrollment id.
					SouSendMessageUtil.sendMessage(bizPartnerPkIds, ids, msgParams);
				}
			}
		}
	}
}
