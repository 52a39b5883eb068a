/*
 * Handles the toolbar actions of the bid bill list. Operations handled in afterDoOperation run
 * only after the framework operation succeeds. Most of them read the single selected row through
 * getSelectData, check its bid status, check type or supplier entry statuses, and then open a
 * modal page with the bill id; trackDown and toOrder work on the whole selection instead. Pages
 * opened with a close callback come back through closedCallBack, which either pushes orders with
 * the chosen conversion rule or updates the view, and then refreshes the list. Each data bind also
 * calls a bid status update, and the list is sorted by id descending.
 */
package kd.scm.sou.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouPermUtil;

import net.sf.json.JSONArray;

/**
 * SRM 竞价单列表
 */
public class SouBidBillList extends SouCoreBillListPlugin{

	
	/**
	 * Action id of the conversion rule list page; closedCallBack matches it to push orders with
	 * the rule the user picked.
	 */
	private static final String ACTION_BOTPLIST = "botpList";
   
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Cancels the bid alert date click when getSelectData returns null, which it does, with a
		// message, unless exactly one row is selected.
		if("bidalertdate".equals(evt.getOperationKey())){
		 	DynamicObject bidBill=getSelectData();
		 	if(null==bidBill){
		 		evt.setCancel(true);
		 	}
		}
		
	}
	/**
	 * 点击跟踪明细按钮
	 */
	private void trackDown() {
		BillList list = (BillList) getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		// Stops with a tip when nothing is selected, since every query below filters on the
		// selected ids.
		if (pks == null || pks.length <= 0) {
			getView().showTipNotification(
					ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002", "SouBidBillList_21", "scm-sou-formplugin",
							new Object[0]));
			return;
		}
		//查询选取的数据
		DynamicObjectCollection selectDatas =QueryServiceHelper.query("sou_bidbill", "id", new QFilter[] {new QFilter("id", "in", pks)});
		// Permission is checked against every selected bill; one bill without it withholds that
		// kind of downstream bill for the whole selection.
		//错误信息组装
		List<String>errMsgList=new ArrayList<>();
		//没有权限的单据
		List<String>noPermBill=new ArrayList<>();
		
		//竞价定标
		if(selectDatas.stream().anyMatch(data->!SouPermUtil.hasSouBillViewRightForOrg(data.getLong("id"), "sou_bidbill","sou_bidbillcfm"))) {
			// This key must match the map key used in getTrackDownBill, so that the removeIf below
			// can drop that bill type from the result.
			noPermBill.add("sou_bidbillcfm");
			errMsgList.add(ResManager.loadKDString("\u60a8\u6ca1\u6709[\u7ade\u4ef7\u5b9a\u6807]\u7684[\u67e5\u8be2]\u64cd\u4f5c\u7684\u529f\u80fd\u6743\u9650", "SouBidBillList_23",
					"scm-sou-formplugin", new Object[0]));
		}
		//公告管理
		if(selectDatas.stream().anyMatch(data->!SouPermUtil.hasSouBillViewRightForOrg(data.getLong("id"), "sou_bidbill","sou_notice"))) {
			noPermBill.add("sou_notice");
			errMsgList.add(ResManager.loadKDString("\u60a8\u6ca1\u6709[\u516c\u544a\u7ba1\u7406]\u7684[\u67e5\u8be2]\u64cd\u4f5c\u7684\u529f\u80fd\u6743\u9650", "SouBidBillList_22",
					"scm-sou-formplugin", new Object[0]));
		}
		
		//判断是否选择审核状态的单据
		DynamicObjectCollection statusRows = QueryServiceHelper.query("sou_bidbill", "id,billstatus", new QFilter[] { new QFilter("id", "in", pks) });
        // Keeps only the bills whose billstatus is AUDIT; unaudited ones drop out of the trace,
        // and the trace stops with an error if none remain.
        List<Long> ids = new ArrayList<>(1024);
		statusRows.forEach(info -> {
			if (info != null && BillStatusEnum.AUDIT.getVal().equals(info.getString("billstatus"))) {
				ids.add(info.getLong("id"));
			}
		});
		if(ids.size()==0){
			this.getView().showErrorNotification(ResManager.loadKDString("\u5f53\u524d\u7ade\u4ef7\u9879\u76ee\u4e0d\u662f\u5ba1\u6838\u72b6\u6001\uff0c\u65e0\u4e0b\u6e38\u73af\u8282", "SouBidBillEditPlugin_22", "scm-sou-formplugin", new Object[0]));
			return;
		}
		// From here on only the audited ids are traced, while the permission checks above ran over
		// the whole selection.
		pks=ids.toArray();
		String errMsg=String.join("\uff0c", errMsgList);
		Map<String, HashSet<Long>> result=getTrackDownBill(pks);
		//移除没有查询权限的
		result.entrySet().removeIf(entry->noPermBill.contains(entry.getKey()));
		// The trace stops only when a permission was missing and nothing is left to show. Example:
		// a user lacking both rights has both keys removed, the map is empty, and the joined
		// message is shown as an error. Otherwise any messages travel to the tracker page as
		// permMsg.
		if (!noPermBill.isEmpty() && result.isEmpty()) {
			this.getView().showErrorNotification(errMsg);
			return;
		}
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("param", result);
		if(!errMsgList.isEmpty()) {
			customParams.put("permMsg", errMsg);
		}
	    // The tracker page receives the map from bill type to ids under param and opens in a new
	    // main tab.
	    FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
		this.getView().showForm(formParam);
		
		
	}
	/**
	 * 获取联查下游单据信息
	 * @param pks 选中的竞价单
	 * @return Map<String, HashSet<Long>> key-单据标识,value-单据ID
	 */
	private Map<String, HashSet<Long>>  getTrackDownBill(Object[] pks){
		// The confirm entry reuses the audited bid bill ids themselves, while notice ids come from
		// the downstream links that BFTrackerServiceHelper finds.
		Map<String, HashSet<Long>> resultMap=new HashMap<>();
		HashSet<Long> cfmPkSet=new HashSet<>();
		for (Object pk : pks) {
			// Each key is cast to Long, which holds because trackDown fills the array from
			// getLong.
			cfmPkSet.add((Long)pk);
		}
		resultMap.put("sou_bidbillcfm", cfmPkSet);
		//获取竞价单的下游公告单据
		Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", cfmPkSet.toArray(new Long[0]));
		// Only the sou_notice entry of the tracker result is copied; a null or empty result leaves
		// the map with the confirm entry alone.
		if(null!=noticeResult&&!noticeResult.isEmpty()){
			resultMap.put("sou_notice", noticeResult.get("sou_notice"));
		}
		return resultMap;
	}
	/**
	 * Opens a modal page that receives the bill id as bidBillId; with a non-null actionId, closing
	 * it comes back to closedCallBack under that id.
	 */
	private void  openDealPage(String pageKey,Object pkVale,String actionId){
		Map<String, Object> paramMap = new HashMap<>(1);
		paramMap.put("bidBillId", pkVale);
		if(actionId==null){
			getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,null, ShowType.Modal));
		}else{
			getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,new CloseCallBack(this,actionId), ShowType.Modal));			
		}
	}
	/**
	 * Runs the qualification review for the single selected bill: each failed check shows a tip
	 * and returns, and only a bill passing every check opens sou_qualify with the comfirmaction
	 * callback.
	 */
	private void supQulify(){
		DynamicObject souBillObj = getSelectData();
		if(souBillObj==null){
			return;
		}
		IFormView view = getView();
		String checkType=souBillObj.getString("checktype");
		if (checkType != null && "3".equals(checkType)) {
			view.showTipNotification(new LocaleString(ResManager.loadKDString("\u8d44\u683c\u514d\u5ba1\uff0c\u65e0\u987b\u5ba1\u67e5", "SouBidBillList_5",
					"scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		String bidStatus = souBillObj.getString("bidstatus");
		// For check type "2" the bid status must be BIDDING or EVALUATING.
		if ("2".equals(checkType) && !BidStatusEnum.BIDDING.getVal().equals(bidStatus)
				&& !BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
			view.showTipNotification(new LocaleString(ResManager.loadKDString("\u8d44\u683c\u540e\u5ba1\u53ea\u80fd\u5728 \u7ade\u4ef7\u4e2d \u6216 \u8bc4\u6807\u4e2d \u8fdb\u884c", "SouBidBillList_6",
					"scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		
		if ("1".equals(checkType) || "3".equals(checkType)) {
			// For check type "1" the list is refreshed first, and the bid status must equal
			// DEADLINE; the status compared is the one read before the refresh.
			this.getView().invokeOperation("refresh");
			if (!bidStatus.equals(BidStatusEnum.DEADLINE.getVal())) {
				view.showTipNotification(new LocaleString(ResManager.loadKDString(
						"\u4e0d\u662f\u62a5\u540d\u622a\u6b62\u7684\u7ade\u4ef7\u5355\u4e0d\u5141\u8bb8\u8d44\u5ba1", "SouBidBillList_8", "scm-sou-formplugin", new Object[0])).toString());
				return;
			}
		}
		
		DynamicObjectCollection col= souBillObj.getDynamicObjectCollection("supquoentry");
		if (col.isEmpty()) {
			view.showTipNotification(new LocaleString(
					ResManager.loadKDString("\u65e0\u4f9b\u5e94\u5546\u62a5\u540d\uff0c\u4e0d\u5141\u8bb8\u8d44\u5ba1", "SouBidBillList_9", "scm-sou-formplugin", new Object[0]))
							.toString());
			return;
		}
		
		
        DynamicObjectCollection supQuoEntries=souBillObj.getDynamicObjectCollection("supquoentry");
        if(supQuoEntries==null||supQuoEntries.isEmpty()){
            view.showTipNotification(new LocaleString(
                    ResManager.loadKDString("\u4f9b\u5e94\u5546\u672a\u62a5\u540d\uff0c\u65e0\u6cd5\u8d44\u5ba1", "SouBidBillList_10", "scm-sou-formplugin", new Object[0]))
                            .toString());
            return;
        }
        // Counts supplier entries in BEEXAMINING status. Example: three entries, none in that
        // status, give a count of 0, so a tip is shown and the review page does not open.
        int count=0;
        for (DynamicObject supEntry : supQuoEntries) {
            String supentrystatus=supEntry.getString("supentrystatus");
            if(SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)){
                   count++;
            }           
        }
        if(count==0){
            view.showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u53ef\u8d44\u5ba1\u7684\u4f9b\u5e94\u5546\uff0c\u8bf7\u68c0\u67e5\u53c2\u4e0e\u4f9b\u5e94\u5546\u662f\u5426\u4e3a\u5f85\u8d44\u5ba1\u72b6\u6001\u3002", "SouBidBillList_24", "scm-sou-formplugin", new Object[0]));
            return; 
        }
   
		openDealPage("sou_qualify", souBillObj.getPkValue(),"comfirmaction");
	}
	/**
	 * Opens deposit collection for the single selected bill once it has supplier entries, a
	 * suitable bid status, a non-zero deposit and at least one examined supplier.
	 */
	private void recDeposit(){
		DynamicObject souBillObj = getSelectData();
		if(souBillObj==null){
			return;
		}
		IFormView view = getView();
		DynamicObjectCollection col= souBillObj.getDynamicObjectCollection("supquoentry");
		if (col.isEmpty()) {
			view.showTipNotification(new LocaleString(
					ResManager.loadKDString("\u8bf7\u5728\u4f9b\u5e94\u5546\u62a5\u540d\u4ee5\u540e\u518d\u6536\u4fdd\u8bc1\u91d1", "SouBidBillList_11", "scm-sou-formplugin", new Object[0]))
							.toString());
			return;
		}
		
		String bidStatus = souBillObj.getString("bidstatus");
		// Deposit collection is allowed only in the ENROLMENT, DEADLINE or BEENEXAMINED bid
		// statuses.
		if (!bidStatus.equals(BidStatusEnum.ENROLMENT.getVal()) && !bidStatus.equals(BidStatusEnum.DEADLINE.getVal())
				&&!bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal())) {
			view.showTipNotification(new LocaleString(ResManager.loadKDString(
					"\u4e0d\u662f\u62a5\u540d\u4e2d\uff0c\u62a5\u540d\u622a\u6b62\u548c\u5df2\u8d44\u5ba1\u7684\u7ade\u4ef7\u5355\u4e0d\u5141\u8bb8\u6536\u4fdd\u8bc1\u91d1", "SouBidBillList_12", "scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		// compareTo ignores scale, so a deposit of 0.00 also counts as zero here.
		BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(souBillObj.get("cashdeposit"));
		if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
			view.showTipNotification(new LocaleString(
					ResManager.loadKDString("\u4fdd\u8bc1\u91d1\u4e3a\u96f6\uff0c\u65e0\u987b\u6536\u4fdd\u8bc1\u91d1", "SouBidBillList_13", "scm-sou-formplugin", new Object[0]))
							.toString());
			return;
		}
		// At least one supplier entry must be in BEENEXAMINED status before the deposit page
		// opens.
		int count=0;
		for (DynamicObject dyna : col) {
			String supentrystatus=dyna.getString("supentrystatus");
			if(SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)){
				   count++;
			}	
		}
		if(count==0){
			view.showTipNotification(new LocaleString(
					ResManager.loadKDString("\u4f9b\u5e94\u5546\u5f53\u524d\u72b6\u6001\u4e0d\u662f\u8d44\u5ba1\u901a\u8fc7\uff0c\u65e0\u6cd5\u6536\u4fdd\u8bc1\u91d1", "SouBidBillList_14", "scm-sou-formplugin", new Object[0]))
							.toString());
			return; 
		}
		// No callback id is passed, so closing this page does not reach closedCallBack.
		openDealPage("sou_rcvdeposit", souBillObj.getPkValue(),null);
	}
	/**
	 * 只针对单行选择的领取动作
	 * 
	 * @return
	 */
	protected DynamicObject getSelectData() {
		// Exactly one selected row is required; zero or several rows show a message and yield
		// null, so every caller must handle null.
		BillList list = (BillList) getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		if (pks == null || pks.length != 1) {
			getView().showMessage(
					ResManager.loadKDString("\u6709\u4e14\u53ea\u80fd\u9009\u62e9\u4e00\u884c\u5206\u5f55\u64cd\u4f5c\u3002", "SouBidBillList_15", "scm-sou-formplugin", new Object[0]));
			return null;
		} else {
			DynamicObject[] bidBills = getSelectData(pks);
			// An empty load result also yields null.
			return bidBills.length > 0 ? bidBills[0] : null;
		}
	}
	/**
	 * 其他入口引用
	 * 
	 * @return
	 */
	protected DynamicObject[] getSelectData(Object[] ids) {
		// With null ids, the list's current selection is loaded instead.
		List<Object> idList = new ArrayList<>();
		if (ids != null) {
			Collections.addAll(idList, ids);
		} else {
			BillList list = (BillList) getView().getControl("billlistap");
			Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
			Collections.addAll(idList, pks);
		}
		//竞价单查询字段
		String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
		//竞价单的物料分录查询字段
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "materialentry", false);
		//竞价单的供应商报名分录查询字段
		selectFields+=",supquoentry.id,supquoentry.supentrystatus";
		// Builds the filter map id -> {in -> ids} that ORMUtil.load takes.
		Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("in", idList);
		filterMap.put("id", idMap);
		return ORMUtil.load("sou_bidbill", selectFields, filterMap);
	}
	public void push1688(ItemClickEvent evt) {
	}
	/**
	 * 转订单
	 */
	protected void toOrder() {
		// Looks up the order conversion rules for the selected bills and opens the rule list page;
		// the chosen rule comes back through closedCallBack under ACTION_BOTPLIST.
		IFormView view = this.getView();
		BillList list = (BillList) getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		DynamicObject[] bidBills=getSelectData(pks);
		if (null==bidBills) {
			view.showMessage(ResManager.loadKDString("\u9009\u4e2d\u7684\u5355\u636e\u4e0d\u7b26\u5408\u8981\u6c42\u3002", "SouBidBillList_16", "scm-sou-formplugin", new Object[0]));
			return;
		}
        String orderRules = SouBidBillUtil.getBotpRule(bidBills, "order");
        if (StringUtils.isEmpty(orderRules)) {
            view.showMessage(ResManager.loadKDString("\u5f88\u62b1\u6b49\uff0c\u6ca1\u6709\u67e5\u8be2\u5230\u53ef\u7528\u7684\u8f6c\u6362\u89c4\u5219\u3002", "SouBidBillList_17", "scm-sou-formplugin", new Object[0]));
            return;
        }
        // The rules string is parsed as a JSON array, and an empty array opens nothing.
        List<Object> orderRuleList = JSONArray.fromObject(orderRules);
        if (!orderRuleList.isEmpty()) {
            // The selected ids are joined into one string so they can pass through the rule page;
            // closedCallBack splits them on commas.
            openBotpListPage(CommonUtil.objs2str(pks), orderRuleList, "order");
        }
    }
    protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);
        // The rules, target bill type and id string go to pur_botp_list, and its close returns
        // under ACTION_BOTPLIST.
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
        this.getView().showForm(formParam);
    }
	
    @Override

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // For ACTION_BOTPLIST the returned map must carry a rule and a pkstr; a null return or a
        // missing rule returns here, which also skips the list refresh below.
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_BOTPLIST:
                Object botpListCondition = closedCallBackEvent.getReturnData();
                if (botpListCondition == null) {
                    return;
                }
                Map<String, Object> result = (Map<String, Object>) botpListCondition;
                Object ruleNumber = result.get("rule");
                if (ruleNumber == null) {
                    return;
                }
                Object[] pks = CommonUtil.str2objs(String.valueOf(result.get("pkstr")), ",");
                pushOrder(pks, String.valueOf(ruleNumber));
                break;
            case "comfirmaction":
            	this.getView().updateView();
                break;
        }
        // Runs for every action id that reaches it, including bidAlertDate, which has no case of
        // its own.
        this.getView().invokeOperation("refresh");
    }
    private void pushOrder(Object[] pks, String botpNumber) {
    	// Reloads the bills from the ids carried back in pkstr, then hands them to
    	// SouBidBillUtil.toOrder with the rule number.
    	DynamicObject[] bidBills=getSelectData(pks);
    	IFormView view = this.getView();
    	SouBidBillUtil.toOrder(bidBills, botpNumber, view);
    }
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The bidhall operation is cancelled unless exactly one row is selected and that bill's
		// billstatus in the database is AUDIT; if the status query finds no row, the check passes.
		String operate =  ((AbstractOperate) args.getSource()).getOperateKey();
		if ("bidhall".equals(operate)) {
			DynamicObject bidBill = getSelectData();
			if(bidBill!=null){
                // 只有审核的才能进竞价大厅 
                DynamicObject statusRow = QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus", new QFilter[] { new QFilter("id", "=", bidBill.getLong("id")) });
    			if(null!=statusRow  && !BillStatusEnum.AUDIT.getVal().equals(statusRow.getString("billstatus"))){
    				this.getView().showErrorNotification(ResManager.loadKDString("\u5ba1\u6838\u72b6\u6001\u7684\u7ade\u4ef7\u53d1\u5e03\u5355\u624d\u80fd\u8fdb\u5165\u7ade\u4ef7\u5927\u5385", "SouBidBillEditPlugin_23", "scm-sou-formplugin", new Object[0]));
    				args.setCancel(true);
    				return;
    			}
	    		
				
			}else{
				args.setCancel(true);
			}
		}
		
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// A failed operation result skips every follow-up action, while a null result counts as
		// success.
		if(null!=afterDoOperationEventArgs.getOperationResult()&&!afterDoOperationEventArgs.getOperationResult().isSuccess()){
			return;
		}
		String operateKey = afterDoOperationEventArgs.getOperateKey();

		switch (operateKey) {
		case "bidhall": {
			// getSelectData runs again here, so the single-row check and its message repeat after
			// beforeDoOperation.
			SouBidBillUtil.openBidHall("sou_bidbill",this.getView(), this.getSelectData(), null);
			break;
		}
		case "mytrackdown":{
			trackDown();
			break;
		}
		case "bidalertdate": {
			DynamicObject bidBill = getSelectData();
			if(null==bidBill){
				return;
			}
			// Closing the alert date page returns to closedCallBack under bidAlertDate, which only
			// leads to the list refresh.
			SouBidBillUtil.bidAlertDate(this.getView(), bidBill,new CloseCallBack(this, "bidAlertDate"));
			break;
		}
		case "supaudit": {
			supQulify();
			break;
		}
		case "bidcash": {
			recDeposit();
			break;
		}
		default:
			break;
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//更新竞价状态
		SouBidBillUtil.updateBidStatus();
	}
	@Override
	public void setFilter(SetFilterEvent e) {
		// Sorts the list by id, newest first.
		e.setOrderBy("id desc");
	}
    
}
