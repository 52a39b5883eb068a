/*
 * List plugin for bid confirmation bills ("sou_bidbillcfm") that shows toolbar items according to
 * the integration config, checks the selection before toolbar clicks, and after a successful
 * operation opens modal pages for confirming the bid, terminating, returning the deposit, picking
 * a push rule or tracing related bills. Every action reads the current selection of the
 * "billlistap" list control afresh through getSelectData. confirmBid takes a "bidaudit" mutex lock
 * that closedCallBack releases when the confirmation page closes, so the two must run in that
 * order. On a confirmed result the callback also sends supplier notices and then invokes
 * "bidauditconfirm".
 */
package kd.scm.sou.formplugin.list;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouBidCfmBillUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.common.SouSendMessageUtil;

/**
 * 竞价单确认单-列表插件
 */
public class SouBidBillCfmList extends SouCoreBillListPlugin {

	/**
	 * Callback action id for the "pur_botp_list" picker; closedCallBack reads "rule" and "pkstr"
	 * from the map that page returns and pushes orders with that rule.
	 */
	private static final String ACTION_BOTPLIST = "botpList";// 推下游单弹出下游单据类型，返回拉单规则

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * Each config flag shows or hides its toolbar items explicitly in both branches, so visibility
	 * is reset on every bind. SouBidBillUtil.updateBidStatus() is then called each time the list
	 * binds data.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (ApiConfigUtil.hasEASConfig()) {
			getView().setVisible(Boolean.TRUE, "toorder");
			getView().setVisible(Boolean.TRUE, "bar_supplier");
			getView().setVisible(Boolean.TRUE, "eas_push");
		} else {
			getView().setVisible(Boolean.FALSE, "toorder");
			getView().setVisible(Boolean.FALSE, "bar_supplier");
			getView().setVisible(Boolean.FALSE, "eas_push");
		}
		if (ApiConfigUtil.hasCQScmConfig()) {
			getView().setVisible(Boolean.TRUE, "baritemap1");
		} else {
			getView().setVisible(Boolean.FALSE, "baritemap1");
		}

		SouBidBillUtil.updateBidStatus();
	}

	/**
	 * Validation runs in two stages. "bar_supplier" needs every selected bill to be confirmed or
	 * executed, and "toorder" needs a non-empty selection. Then "toorder", "bar_supplier" and
	 * "baritemap1" are rejected if any winning supplier entry has supplier status number "QZGYS".
	 * Each failure shows a message and cancels the click.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		BillList list = this.getView().getControl("billlistap");
		Object[] selectedPks = list.getSelectedRows().getPrimaryKeyValues();
		if (StringUtils.equals(itemKey, "bar_supplier")) {
			List<String> billnoList = new ArrayList<>();
			// Loads all selected bills, not just one, and collects the bill number of each one
			// that is neither confirmed nor executed. The whole list is then shown in a single
			// message.
			DynamicObject[] dyos = getSelectData(selectedPks);
			for (DynamicObject dyo : dyos) {
				String bidStatus = dyo.getString("bidstatus");
				if (!StringUtils.equals(bidStatus, BidStatusEnum.CONFIRMED.getVal())
						&& !StringUtils.equals(bidStatus, BidStatusEnum.EXECUTED.getVal())) {
					billnoList.add(dyo.getString("billno"));
				}
			}
			if (!billnoList.isEmpty()) {
				this.getView()
						.showMessage(MessageFormat.format(ResManager.loadKDString("单据{0}不是已定标/已执行状态，不能生成供货清单。",
								"SouBidBillList_20", "scm-sou-formplugin", new Object[] {}), billnoList.toString()));
				evt.setCancel(true);
				return;
			}
		} else {
			// Only "toorder" is checked for an empty selection here; "bar_supplier" was handled in
			// the branch above.
			if (selectedPks.length == 0 && "toorder"
					.equals(itemKey)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouBidBillList_21", "scm-sou-formplugin",
								new Object[] {}));
				evt.setCancel(true);
				return;
			}
		}

		if (StringUtils.equals(itemKey, "toorder") || StringUtils.equals(itemKey, "bar_supplier")
				|| StringUtils.equals(itemKey, "baritemap1")) {
			// 生成供货清单,校验是否选择已中标在校验不是潜在供应商
			StringBuilder errorInfo = new StringBuilder();
			// 校验不能存在潜在供应商
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			Object[] pks = selectedRows.getPrimaryKeyValues();
			// Each row returned carries one supplier entry's status fields along with its bill's
			// id and billno, and each row is tested on its own. A bill with two winning suppliers
			// that both have status "QZGYS" therefore contributes two error lines.
			DynamicObjectCollection bidBills = QueryServiceHelper.query("sou_bidbillcfm",
					"id,billno,entryentity1.entrysupplier.supplier_status.number,entryentity1.supentrystatus",
					new QFilter[] {new QFilter("id", "in", pks)});
			for (DynamicObject bidBill : bidBills) {
				if (SupBidStatusEnum.WINTHEBID.getVal().equals(bidBill.getString("entryentity1.supentrystatus"))
						&& "QZGYS".equals(bidBill.getString("entryentity1.entrysupplier.supplier_status.number"))) {
					errorInfo.append(bidBill.getString("billno")).append(":")
							.append(ResManager.loadKDString("中标供应商为潜在供应商，认证为正式供应商才能关联下游单据。",
									"SouBidBillCfmList_7", "scm-sou-formplugin", new Object[] {}))
							.append("\n");
				}
			}
			String errorString = errorInfo.toString();
			// An empty builder means no row failed, so the click goes ahead.
			if (!"".equals(errorString)) {
				getView().showMessage(
						ResManager.loadKDString("潜在供应商校验", "SouBidBillList_25", "scm-sou-formplugin", new Object[] {}),
						errorString, MessageTypes.Default);
				evt.setCancel(true);
			}
		}
	}

	/**
	 * Operations that failed or returned no result are ignored. Otherwise the operation key picks
	 * the follow-up dialog or action, and any key not listed does nothing.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (afterDoOperationEventArgs.getOperationResult() == null
				|| !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		switch (operateKey) {
			case "bidaudit":
				confirmBid();
				break;
			case "returncash":
				retDeposit();
				break;
			case "bidhall":
				// 开标大厅
				SouBidBillUtil.openBidHall("sou_bidbillcfm", this.getView(), getSelectData(),
						new CloseCallBack(this, "bidHallAtionId"));
				break;
			case "terminate":
				terninate();
				break;
			case "toeasorder":
				toOrder();
				break;
			case "mytrackup":
				trackUp();
				break;
		}
	}

	/**
	 * The checks run in a fixed order: the bill must be in evaluating status, it must not be
	 * auto-confirmed, and the mutex lock must be obtained. Only then is a page opened. quotemode
	 * "2" opens the by-entry confirmation page; any other value opens the standard one. Both
	 * action ids are handled alike in closedCallBack.
	 */
	private void confirmBid() {
		DynamicObject souBillCfmObj = getSelectData();
		if (souBillCfmObj == null) {
			return;
		}
		IFormView view = getView();

		String bidStatus = souBillCfmObj.getString("bidstatus");
		String autoconfirm = souBillCfmObj.getString("autoconfirm");
		if (!bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
			view.showErrorNotification(
					new LocaleString(ResManager.loadKDString("不是评标中，无法定标", "SouBidBillCfmList_0", "scm-sou-formplugin",
							new Object[]{})).toString());
			return;
		}
		if ("true".equals(autoconfirm)) {
			view.showErrorNotification(new LocaleString(
					ResManager.loadKDString("自动定标的项目不允许手动定标审批", "SouBidBillCfmEdit_13", "scm-sou-formplugin",
							new Object[]{})).toString());
			return;
		}
		Object curr = souBillCfmObj.getDynamicObject("curr").getPkValue();
		String quotemode = souBillCfmObj.getString("quotemode");
		// MutexHelper.require writes the reason into lockMsg when the lock is already held, and
		// that text becomes the error shown.
		StringBuilder lockMsg = new StringBuilder(1);
		// The lock is keyed by entity name, primary key and "bidaudit". It stays held while the
		// modal page is open and is released in closedCallBack whether the page returns data or
		// not.
		if (!MutexHelper.require(souBillCfmObj.getDataEntityType().getName(), souBillCfmObj.getPkValue(), "bidaudit", true,
				lockMsg)) {
			view.showErrorNotification(lockMsg.toString());
			return;
		}
		if (StringUtils.equals(quotemode, "2")) {
			openDealPage("sou_bidconfirmbyentry", souBillCfmObj.getPkValue(), "bidAuditActionId", curr, ShowType.Modal);
		} else {
			openDealPage("sou_bidconfirm", souBillCfmObj.getPkValue(), "tblauditActionId", curr, ShowType.Modal);
		}
	}

	/**
	 * Only the END status blocks the exception page. An empty string is passed as the currency
	 * because this page has no currency.
	 */
	private void terninate() {
		DynamicObject souBillCfmObj = getSelectData();
		if (souBillCfmObj == null) {
			return;
		}
		String bidStatus = souBillCfmObj.getString("bidstatus");
		if (bidStatus.equals(BidStatusEnum.END.getVal())) {
			getView().showErrorNotification(new LocaleString(
					ResManager.loadKDString("已终止的项目不允许再暂停、结束、终止", "SouBidBillCfmList_1", "scm-sou-formplugin",
							new Object[]{})).toString());
			return;
		}
		openDealPage("sou_exception", souBillCfmObj.getPkValue(), "tblterminateActionId", "", ShowType.Modal);
	}

	/**
	 * The zero-deposit check comes before the status check. For example, a bill with cashdeposit 0
	 * that is still being evaluated gets the "no deposit to return" message, not the "not
	 * confirmed" one.
	 */
	private void retDeposit() {
		// 判断保证金是否为零，如果为零，提示无须退保证金，如果不为零，判断定标状态，如未定标提示不能退保证金
		DynamicObject souBillCfmObj = getSelectData();
		if (souBillCfmObj == null) {
			return;
		}
		IFormView view = getView();

		String bidStatus = souBillCfmObj.getString("bidstatus");
		BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(souBillCfmObj.get("cashdeposit"));
		if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
			view.showErrorNotification(
					new LocaleString(ResManager.loadKDString("保证金为零，无须退保证金", "SouBidBillCfmList_3", "scm-sou-formplugin",
							new Object[]{})).toString());
			return;
		}
		if (!bidStatus.equals(BidStatusEnum.CONFIRMED.getVal()) && !bidStatus.equals(BidStatusEnum.EXECUTED.getVal())) {
			view.showErrorNotification(
					new LocaleString(ResManager.loadKDString("未定标，无法退保证金", "SouBidBillCfmList_4", "scm-sou-formplugin",
							new Object[]{})).toString());
			return;
		}
		openDealPage("sou_retdeposit", souBillCfmObj.getPkValue(), "tblcashActionId", "", ShowType.Modal);
	}

	/**
	 * Accepts exactly one selected row. With zero rows, several rows or a null key array it shows
	 * a message and returns null, and every caller in this class stops on null. It also returns
	 * null when the load finds no bill.
	 */
	protected DynamicObject getSelectData() {
		BillList list = this.getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		if (pks != null && pks.length == 1) {
			DynamicObject[] cfmBills = this.getSelectData(pks);
			return cfmBills.length > 0 ? cfmBills[0] : null;
		} else {
			this.getView().showMessage(ResManager.loadKDString("有且只能选择一行分录操作。", "SouBidBillCfmList_5", "scm-sou-formplugin",
					new Object[]{}));
			return null;
		}

	}

	/**
	 * A null argument falls back to the list's current selection. The ids are converted to Long,
	 * and the bill header fields plus the "entryentity" entry fields are loaded through a filter
	 * map of the form {"id": {"in": ids}}.
	 */
	protected DynamicObject[] getSelectData(Object[] ids) {
		List<Object> idList = new ArrayList<>();
		if (ids != null) {
			Collections.addAll(idList, ids);
		} else {
			BillList list = this.getView().getControl("billlistap");
			Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
			Collections.addAll(idList, pks);
		}
		List<Long> idLists = CommonUtil.getLongList(idList);
		String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbillcfm", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbillcfm", "entryentity", false);

		Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("in", idLists);
		filterMap.put("id", idMap);
		return ORMUtil.load("sou_bidbillcfm", selectFields, filterMap);
	}

	/**
	 * 打开处理页面，子页面关闭后在回调中再刷新列表
	 */
	private void openDealPage(String pageKey, Object pkVale, String actionId, Object curr, ShowType type) {
		// The child page receives the bill id as "bidBillId" and the currency as "curr". The
		// actionId set on the CloseCallBack decides which branch of closedCallBack handles the
		// page's return.
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("bidBillId", pkVale);
		paramMap.put("curr", curr);
		this.getView().showForm(
				BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), type));
	}

	public void push1688(ItemClickEvent evt) {
	}

	/**
	 * verifyEASOrder returns string flags. When "succed" is "true" and "botp" is an empty string,
	 * orders are pushed at once with a null rule. When "botp" holds a rule list, the rule picker
	 * opens instead. When "succed" is "false", its "title" and "message" are shown.
	 */
	protected void toOrder() {
		IFormView view = this.getView();
		BillList list = this.getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		DynamicObject[] cfmBills = getSelectData(pks);
		if (null == cfmBills) {
			view.showMessage(
					ResManager.loadKDString("选中的单据不符合要求。", "SouBidBillCfmList_6", "scm-sou-formplugin", new Object[]{}));
			return;
		}
		Map<String, Object> resultMap = SouBidCfmBillUtil.verifyEASOrder(cfmBills);
		if ("true".equals(resultMap.get("succed"))) {
			if ("".equals(resultMap.get("botp"))) {
				// The bills are loaded again instead of reusing cfmBills, so the push gets freshly
				// loaded objects rather than the ones passed to the verifier.
				DynamicObject[] reloadedBills = this.getSelectData(pks);
				SouBidCfmBillUtil.toOrder(reloadedBills, "entryentity", null, view);
			} else {
				// 取botp
				openBotpListPage(CommonUtil.objs2str(pks), (List<Object>) resultMap.get("botp"), "order");
			}
		}
		if ("false".equals(resultMap.get("succed"))) {
			this.getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(),
					MessageTypes.Default);
			return;
		}
	}

	/**
	 * The selected ids travel to the picker as one string, and closedCallBack splits it on "," to
	 * rebuild the key array for pushOrder.
	 */
	protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
		Map<String, Object> param = new HashMap<>();
		param.put("rules", ruleList);// 下游单据不能通用规则的拉单规则
		param.put("tobilltype", toBillType);// 下游单据类别
		param.put("pkstr", pkStr);// 选择的单据ID
		FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param,
				new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
		this.getView().showForm(formParam);
	}

	/**
	 * With no return data, the two audit actions only release the bid-audit lock and no refresh
	 * follows. With data, the audit actions may send notices before releasing the lock, and the
	 * BOTP action pushes orders with the chosen rule. After either branch the list refreshes,
	 * except when the picker returned no rule.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object returnData = closedCallBackEvent.getReturnData();
		if (returnData == null) {
			switch (closedCallBackEvent.getActionId()) {
				case "tblauditActionId":
				case "bidAuditActionId":
					DynamicObject selectData = getSelectData();
					MutexHelper.release(selectData.getDataEntityType().getName(), "bidaudit",
							String.valueOf(selectData.get("id")));
					break;
				default:
					break;
			}
			return;
		} else {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) returnData;
			switch (closedCallBackEvent.getActionId()) {
				case "tblauditActionId":
				case "bidAuditActionId":
					// The "isConfirmed" value is cast to a primitive boolean, so the confirmation
					// pages are expected to always put it in their returned map.
					boolean isConfirmed = (boolean) result.get("isConfirmed");
					// 获取单据
					DynamicObject selectData = getSelectData();
					// Notices go out only on confirmation, in this order: per-supplier messages,
					// the "sendmsgtowin" and "sendmsgtofail" operations with isStrict set to
					// "false", and finally the "bidauditconfirm" operation on the view.
					if (isConfirmed) {
						// 发送站内信
						String billno = selectData.getString("billno");
						// 调用发送消息服务
						beforeSendMessage(billno);
						OperateOption option = OperateOption.create();
						option.setVariableValue("isStrict", "false");
						OperationServiceHelper.executeOperate("sendmsgtowin", "sou_bidbillcfm",
								new Object[]{selectData.get("id")}, option);
						OperationServiceHelper.executeOperate("sendmsgtofail", "sou_bidbillcfm",
								new Object[]{selectData.get("id")}, option);
						getView().invokeOperation("bidauditconfirm");
					}
					// 释放互斥缓存
					MutexHelper.release(selectData.getDataEntityType().getName(), "bidaudit",
							String.valueOf(selectData.get("id")));
					break;
				case ACTION_BOTPLIST:// 返回推单规则
					Object ruleNumber = result.get("rule");
					if (ruleNumber == null) {
						return;
					}
					Object[] pks = CommonUtil.str2objs(String.valueOf(result.get("pkstr")), ",");
					pushOrder(pks, String.valueOf(ruleNumber));
					break;
			}
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Reloads the bills the picker returned and pushes them with the chosen rule number. Unlike
	 * the direct path in toOrder, no verification runs here.
	 */
	private void pushOrder(Object[] pks, String botpNumber) {
		DynamicObject[] cfmBills = getSelectData(pks);
		IFormView view = this.getView();
		SouBidCfmBillUtil.toOrder(cfmBills, "entryentity", botpNumber, view);
	}

	/**
	 * The view permission for "sou_bidbill" and "sou_notice" is checked against the first selected
	 * key only, cast to Long, while related bills are gathered for all keys. Targets without
	 * permission are dropped from the result. For example, lacking only notice permission still
	 * opens the tracker with the bid bills and a "permMsg"; lacking both leaves nothing and shows
	 * only the error.
	 */
	private void trackUp() {
		// 获取选中的数据
		BillList list = this.getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		if (pks != null && pks.length > 0) {
			Long pkId = (Long) pks[0];
			List<String> errMsgList = new ArrayList<>();
			List<String> noPermBill = new ArrayList<>();
			// 判断是否有竞价发布和公告管理的功能权限
			if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbillcfm", "sou_bidbill")) {
				noPermBill.add("sou_bidbill");
				errMsgList.add(
						ResManager.loadKDString("您没有[竞价发布]的[查询]操作的功能权限", "SouBidBillCfmList_11", "scm-sou-formplugin",
								new Object[]{}));
			}
			if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbillcfm", "sou_notice")) {
				noPermBill.add("sou_notice");
				errMsgList.add(
						ResManager.loadKDString("您没有[公告管理]的[查询]操作的功能权限", "SouBidBillCfmList_12", "scm-sou-formplugin",
								new Object[]{}));
			}
			String errMsg = String.join("，", errMsgList);
			Map<String, HashSet<Long>> result = getTrackUpBill(pks);
			// 移除无功能权限的单据
			result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
			// The error stops the action only when a permission is missing and nothing is left to
			// show. Otherwise the tracker opens and receives the joined message through "permMsg".
			if (!noPermBill.isEmpty() && result.isEmpty()) {
				getView().showErrorNotification(errMsg);
				return;
			}
			// 打开穿透页面
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("param", result);
			if (!errMsgList.isEmpty()) {
				customParams.put("permMsg", errMsg);
			}
			FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams,
					null, ShowType.MainNewTabPage);
			getView().showForm(formParam);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "SouBidBillList_18", "scm-sou-formplugin", new Object[]{}));
			return;
		}

	}

	/**
	 * The selected keys go into the map under "sou_bidbill". The "sou_notice" entry comes from
	 * BFTrackerServiceHelper's target bills for those keys, and is added only when the helper
	 * returns a non-empty map that contains it.
	 */
	private Map<String, HashSet<Long>> getTrackUpBill(Object[] pks) {
		Map<String, HashSet<Long>> resultMap = new HashMap<>();
		HashSet<Long> cfmPkSet = new HashSet<>();
		for (Object pk : pks) {
			cfmPkSet.add((Long) pk);
		}
		resultMap.put("sou_bidbill", cfmPkSet);
		Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill",
				cfmPkSet.toArray(new Long[0]));
		if (noticeResult != null && !noticeResult.isEmpty() && noticeResult.get("sou_notice") != null) {
			resultMap.put("sou_notice", noticeResult.get("sou_notice"));
		}
		return resultMap;
	}


	/**
	 * Applies the same winning-and-"QZGYS" test as beforeItemClick but stops at the first match.
	 * The DataSet is opened in try-with-resources, so it is closed on every return path.
	 */
	public boolean hasQZGYS() {
		BillList list = this.getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		try (DataSet ds = QueryServiceHelper.queryDataSet(getPluginName(), "sou_bidbillcfm",
				"entryentity1.entrysupplier.supplier_status.number,entryentity1.supentrystatus",
				new QFilter[] { new QFilter("id", "in", pks) }, null)) {
			Iterator<Row> rowItr = ds.iterator();
			while (rowItr.hasNext()) {
				Row row = rowItr.next();
				boolean isHasQZGYS = SupBidStatusEnum.WINTHEBID.getVal().equals(row.getString("entryentity1.supentrystatus"))
						&& "QZGYS".equals(row.getString("entryentity1.entrysupplier.supplier_status.number"));
				if (isHasQZGYS) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Limits the list to audited bills and sorts them by bill status, then by newest bill date
	 * first.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		e.addCustomQFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
		e.setOrderBy("billstatus,billdate desc");
	}

	/**
	 * The query returns one row per supplier entry of the bill. Rows with bizpartner_id 0 are
	 * skipped, status "F" is reported as won, "G" as not won, and any other status is skipped. A
	 * message is sent only when a "quo_bidbill" with the same billno exists. The link in the
	 * message points to that record.
	 */
	private void beforeSendMessage(String billno) {// 发送消息的入口方法
		DynamicObjectCollection bidBillCfmDC = QueryServiceHelper.query("sou_bidbillcfm",
				"billno,entryentity1.entrysupplier.bizpartner_id,entryentity1.supenroll.id,entryentity1.supentrystatus,person.name,creator.name,person.id,creator.id",
				new QFilter[]{new QFilter("billno", "=", billno)});
		for (DynamicObject supplierDO : bidBillCfmDC) {// 发给所有中标及未中标供应商
			long bizPartnerPkId = supplierDO.getLong("entryentity1.entrysupplier.bizpartner_id");
			long supenroll = supplierDO.getLong("entryentity1.supenroll.id");
			if (bizPartnerPkId != 0) {// 绑定注册用户
				// 获取竞价信息
				List<Long> ids = new ArrayList<>();
				ids.add(supenroll);
				String adoptStr;

				// This lookup depends only on billno, so every supplier row runs the same query
				// and gets the same record back.
				DynamicObject quoBidBillDO = QueryServiceHelper.queryOne("quo_bidbill", "id,billno,name",
						new QFilter[]{new QFilter("billno", "=", billno)});
				if ("F".equals(supplierDO.getString("entryentity1.supentrystatus"))) {
					adoptStr = ResManager.loadKDString("已中标", "SouBidBillCfmList_13", "scm-sou-formplugin",
							new Object[]{});
				} else if ("G".equals(supplierDO.getString("entryentity1.supentrystatus"))) {
					adoptStr = ResManager.loadKDString("未中标", "SouBidBillCfmList_14", "scm-sou-formplugin",
							new Object[]{});
				} else {
					continue;
				}
				if (quoBidBillDO != null) {// 如果不存在者无法生成单据链接
					String content = MessageFormat.format(
							ResManager.loadKDString("竞价查询单（项目名称：{0}，项目编号：{1}）的结果状态为{2}，请您查阅。",
									"SouBidBillCfmList_9", "scm-sou-formplugin", new Object[]{}),
							quoBidBillDO.getString("name"), quoBidBillDO.getString("billno"), adoptStr);

					Map<String, String> msgParams = new HashMap<>();
					// 获取人员姓名
					String personName = supplierDO.getString("person.name");
					// A null or empty person name makes the bill's creator the sender; otherwise
					// the person's id and name are used.
					if (personName == null || "".equals(personName)) {
						String creatorName = supplierDO.getString("creator.name");
						msgParams.put("senderId", String.valueOf(supplierDO.getLong("creator.id")));
						msgParams.put("senderName", creatorName);
					} else {
						msgParams.put("senderId", String.valueOf(supplierDO.getLong("person.id")));
						msgParams.put("senderName", personName);
					}

					msgParams.put("title", ResManager.loadKDString("竞价结果通知", "SouBidBillCfmList_8",
							"scm-sou-formplugin", new Object[]{}));
					msgParams.put("failMsgTitle", ResManager.loadKDString("竞价结果通知发送失败，请通知业务部门跟进",
							"SouBidBillCfmList_10", "scm-sou-formplugin", new Object[]{}));
					msgParams.put("content", content);
					msgParams.put("failMsgContent", String.format(
							ResManager.loadKDString("以下为发送失败信息：%1$s", "SouBidBillCfmEdit_9", "scm-sou-formplugin",
									new Object[]{}), content));
					msgParams.put("toMob", "false");
					msgParams.put("hasBizDataId", "false");
					msgParams.put("contentUrl", RequestContext.get().getClientUrl() + "?formId=" + "quo_bidbill"
							+ "&pkId=" + quoBidBillDO.getLong("id"));
					Set<Long> bizPartnerPkIds = new HashSet<Long>();
					bizPartnerPkIds.add(bizPartnerPkId);
					// Each call targets a single business partner, paired with that entry's
					// enrollment id.
					SouSendMessageUtil.sendMessage(bizPartnerPkIds, ids, msgParams);

				}

			}
		}
	}

}
