/*
 * List page plugin for inquiry bills: once a list operation succeeds, afterDoOperation picks a
 * handler by the operation key. The handlers change the quote deadline, terminate the bill, show
 * the approved comparison, open the comparison tool, start another quote round, or track down
 * linked bills. Most handlers read the selected bill through BillFormUtil.getSelectData, check its
 * bill and business statuses, and then either show a message or open a form with the bill id and
 * number as custom parameters. Forms opened by openDealPage, alertDate and turnsQuote register
 * close callbacks, and closedCallBack refreshes billlistap whenever any of them closes.
 * beforeDoOperation screens the quote operation before it runs, and setFilter sorts the list by
 * id, newest first.
 */
package kd.scm.sou.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.sou.common.SouInquiryUtil;
import kd.scm.sou.common.SouPermUtil;

/**
 * Every override below calls super first, so the base list plugin's handling runs before this
 * class adds its own.
 */
public class SouInquiryList extends SouCoreBillListPlugin {

    /**
     * Callback id that ties the confirm shown in compareTool to the branch in confirmCallBack;
     * both places must use this same constant.
     */
    private static final String CONFIRMCOMPARE_ACTIONID = "confirmCompareActionId";

    /**
     * Round limit as a string, because turnsQuote compares it with the bill's turns field by
     * string equality. A bill whose turns is "20" is refused another round. The method is
     * protected, so a subclass can return a different limit.
     */
    protected String getMaxTurns() {
        return "20";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operate = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        // A null operation result counts as a failure, so none of the handlers below runs for a
        // failed or cancelled operation.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operate) {
            case "alertdate":
                alertDate();
                break;
            case "terminate":
                this.terminateInquiryBill();
                break;
            case "compareresult":
                this.compareResult();
                break;
            case "compare":
                // validateCompare returns true when comparison must be refused, and it has already
                // shown the reason. The case therefore just returns without opening the tool.
                if (validateCompare()) {
                    return;
                }
                this.compareTool();
                break;
            case "turns":
                this.turnsQuote();
                break;
            case "mytrackdown":
                this.trackDown();
                break;
            default:
                break;
        }
    }

    /**
     * Gathers the quotes, comparisons and notices linked to all selected inquiries and removes the
     * kinds the user may not view. It refuses the whole selection if any bill is still unopened,
     * and otherwise opens sou_lookuptracker with the remaining map.
     */
    private void trackDown() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        if (pks != null && pks.length > 0) {
            // Permission is checked against every selected row; one bill without it withholds that
            // kind of linked bill for the whole selection.
            DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_inquiry", "id",
                    new QFilter[]{new QFilter("id", "in", pks)});

            List<String> errMsgList = new ArrayList<>();
            List<String> noPermBill = new ArrayList<>();
            // 检查报价查询查询权限
            if (selectDatas.stream().anyMatch(data -> !SouPermUtil.hasSouBillViewRightForOrg(data.getLong("id"), "sou_inquiry", "sou_quote"))) {
                noPermBill.add("sou_quote");
                errMsgList.add(ResManager.loadKDString("您没有[报价查询]的[查询]操作的功能权限", "SouInquiryList_22", "scm-sou-formplugin"));
            }
            // 检查公告查询权限
            if (selectDatas.stream().anyMatch(data -> !SouPermUtil.hasSouBillViewRightForOrg(data.getLong("id"), "sou_inquiry", "sou_notice"))) {
                noPermBill.add("sou_notice");
                errMsgList.add(ResManager.loadKDString("您没有[公告管理]的[查询]操作的功能权限", "SouInquiryList_23", "scm-sou-formplugin"));
            }
            // 检查比价单查询权限
            if (selectDatas.stream().anyMatch(data -> !SouPermUtil.hasSouBillViewRightForOrg(data.getLong("id"), "sou_inquiry", "sou_compare"))) {
                noPermBill.add("sou_compare");
                errMsgList.add(ResManager.loadKDString("您没有[比价单]的[查询]操作的功能权限", "SouInquiryList_24", "scm-sou-formplugin"));
            }
            // Messages are joined with a full-width comma to fit the Chinese texts; two missing
            // permissions give "msg1，msg2".
            String errMsg = String.join("，", errMsgList);

            Map<String, HashSet<Long>> result = this.getTrackDownBill(pks, list);
            // 去单据权限
            result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));

            // The error is shown only when a permission is missing and nothing viewable is left.
            // If other kinds remain, the same text travels to the tracker page as permMsg instead.
            if (!noPermBill.isEmpty() && result.isEmpty()) {
                this.getView().showErrorNotification(errMsg);
                return;
            }
            // 查单据
            List<String> billNoList = new ArrayList<>();
            QFilter idFilter = new QFilter("id", "in", pks);
            // The selection is queried again because selectDatas carries only id, and the open
            // check needs opentype, bizstatus and billno.
            DynamicObjectCollection dyoCollection = QueryServiceHelper.query("sou_inquiry", "id,opentype,bizstatus,billno", new QFilter[]{idFilter});
            if (null != dyoCollection && dyoCollection.size() > 0) {
                for (DynamicObject dyo : dyoCollection) {
                    String openType = dyo.getString("opentype");
                    String status = dyo.getString("bizstatus");
                    // A bill with an invisible open type, auto or manual, and bizstatus A blocks
                    // the whole track-down. All such bill numbers go into one message in
                    // List.toString form, inside square brackets.
                    if ((openType.equals(SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal()) || openType.equals(SouOpenTypeEnum.INVISIBLE_MANUALOPEN.getVal()))
                            && status.equals("A")) {
                        billNoList.add(dyo.getString("billno"));
                    }
                }
            }
            if (billNoList.size() > 0) {
                getView().showMessage(MessageFormat.format(
                        ResManager.loadKDString("询价单{0}未开标，不能下查单据,请重新选择。", "SouInquiryList_20", "scm-sou-formplugin"), billNoList.toString()));
                return;
            }
            // This tip is reached when no kind had linked bills and no permission was missing. It
            // also follows the unopened check, so that check wins if both apply.
            if (result.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "SouInquiryList_17", "scm-sou-formplugin"));
            } else {
                Map<String, Object> customParams = new HashMap<>();
                // "param" maps each target entity key to the set of linked bill ids that the
                // tracker page lists.
                customParams.put("param", result);
                if (!errMsgList.isEmpty()) {
                    customParams.put("permMsg", errMsg);
                }
                FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
                this.getView().showForm(formParam);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouInquiryList_16", "scm-sou-formplugin"));
            return;
        }
    }

    /**
     * Builds a map from target entity key to linked bill ids. Quotes are filtered to billstatus C,
     * and comparisons are taken without a filter; both come from BOTPUtil with inquiryno as the
     * linking property. Notices come from the conversion tracker using the ids converted to Long.
     * Entries whose set is null or empty are removed at the end, so callers can rely on isEmpty.
     */
    private Map<String, HashSet<Long>> getTrackDownBill(Object[] inquiryPKObjs, BillList list) {
        QFilter filter = new QFilter("billstatus", "=", "C");
        Map<String, String> entityOfPro = new HashMap<>();
        entityOfPro.put("sou_quote", "inquiryno");
        Map<String, HashSet<Long>> result = BOTPUtil.getTrackDownBillByFilter(inquiryPKObjs, list.getBillFormId(), entityOfPro, filter);
        // The map is cleared and reused, so the second lookup asks only for sou_compare.
        entityOfPro.clear();
        entityOfPro.put("sou_compare", "inquiryno");
        Map<String, HashSet<Long>> compareResult = BOTPUtil.getTrackDownBillByFilter(inquiryPKObjs, list.getBillFormId(), entityOfPro, null);
        if (null != compareResult) {
            // If the lookup has no sou_compare key, put stores null here; the cleanup loop below
            // removes it again.
            result.put("sou_compare", compareResult.get("sou_compare"));
        }
        // Each primary key goes through toString and Long.valueOf, so both Long and String keys
        // become Long ids for the tracker service.
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_inquiry", Arrays.stream(inquiryPKObjs).map(p -> Long.valueOf(p.toString())).toArray(Long[]::new));
        if (noticeResult != null && !noticeResult.isEmpty()) {
            result.put("sou_notice", noticeResult.get("sou_notice"));
        }
        // Entries are removed through the iterator, because removing from the map inside a
        // for-each would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, HashSet<Long>>> it = result.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HashSet<Long>> entry = it.next();
            if (null == entry.getValue() || entry.getValue().isEmpty()) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * 校验是否能进行比价
     *
     * @return 不能比价时返回true
     */
    private boolean validateCompare() {
        IFormView view = getView();
        BillList list = (BillList) view.getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_inquiry", "id",
                new QFilter[]{new QFilter("id", "in", pks)});
        // Permissions are checked only for the first selected row, whose id serves all three
        // checks below.
        DynamicObject first = selectDatas.get(0);
        Long pkId = first.getLong("id");

        List<String> errMsgList = new ArrayList<>();
        // All missing permissions are gathered first and reported together, before any status
        // check runs.
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_inquiry")) {
            errMsgList.add(ResManager.loadKDString("您没有[询价单]的[查询]操作的功能权限", "SouInquiryList_26", "scm-sou-formplugin"));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_quote")) {
            errMsgList.add(ResManager.loadKDString("您没有[报价查询]的[查询]操作的功能权限", "SouInquiryList_22", "scm-sou-formplugin"));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_comparetool")) {
            errMsgList.add(ResManager.loadKDString("您没有[比价助手]的[查询]操作的功能权限", "SouInquiryList_25", "scm-sou-formplugin"));
        }
        // 如果不为空
        if (!errMsgList.isEmpty()) {
            view.showErrorNotification(String.join("，", errMsgList));
            return true;
        }
        // The status checks use the bill returned by getSelectData, not the id-only row queried
        // above.
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (inquiryBill == null) {
            return true;
        }
        String billSatus = inquiryBill.getString("billstatus");
        // String.valueOf turns a null bizstatus into "null", which matches neither the A nor the E
        // check.
        String bizstatus = String.valueOf(inquiryBill.getString("bizstatus"));
        if (!BillStatusEnum.AUDIT.getVal().equals(billSatus)) {
            view.showErrorNotification(ResManager.loadKDString("询价单未审核，无法比价。", "SouInquiryList_0", "scm-sou-formplugin"));
            return true;
        }
        Date enddate = inquiryBill.getDate("enddate");
        String billno = inquiryBill.getString("billno");
        List<String> billNos = new ArrayList<>();
        billNos.add(inquiryBill.getString("billno"));
        // Quote bills are fetched here for the single bill number and are used only by the
        // supplier quote check further down.
        DynamicObject[] quoteBills = InquiryUtil.getQuoteBillByInquiryBillNo(billNos);
        if ("A".equals(bizstatus)) {
            view.showErrorNotification(ResManager.loadKDString("询价单未开标，不能进行比价", "SouInquiryList_27", "scm-sou-formplugin"));
            return true;
        }
        if ("E".equals(bizstatus)) {
            view.showErrorNotification(ResManager.loadKDString("项目已终止，无法比价。", "SouInquiryList_1", "scm-sou-formplugin"));
            return true;
        }
        DynamicObject[] compareCol = SouInquiryUtil.getCompareData(billno);
        // Any existing comparison from getCompareData blocks comparing. The message is chosen by
        // the first one's billstatus: B gives the submitted text, C the audited text, and any
        // other value the combined text.
        if (compareCol != null && compareCol.length >= 1) {
            String compareBillStatus = compareCol[0].getString("billstatus");
            switch (compareBillStatus) {
                case "B":
                    getView().showErrorNotification(
                            ResManager.loadKDString("已生成已提交的比价单，无法比价。", "SouInquiryList_29", "scm-sou-formplugin"));
                    break;
                case "C":
                    getView().showErrorNotification(
                            ResManager.loadKDString("已生成已审核的比价单，无法比价。", "SouInquiryList_30", "scm-sou-formplugin"));
                    break;
                default:
                    getView().showErrorNotification(
                            ResManager.loadKDString("已生成已提交或已审核的比价单，无法比价。", "SouInquiryList_4", "scm-sou-formplugin"));
                    break;
            }
            return true;
        }
        //判断当前供应商是否投标
        if (quoteBills.length == 0) {
            view.showErrorNotification(ResManager.loadKDString("没有供应商报价，无法比价。", "SouInquiryList_6", "scm-sou-formplugin"));
            return true;
        }
        // The quote deadline must have passed. An enddate after the current client-side time
        // refuses, while an enddate equal to it passes.
        if (enddate.after(new Date())) {
            view.showErrorNotification(ResManager.loadKDString("报价截止时间未到，无法比价", "SouInquiryList_3", "scm-sou-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * 比价助手
     */
    private void compareTool() {
        IFormView view = getView();
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (inquiryBill == null) {
            return;
        }
        String billno = inquiryBill.getString("billno");
        String billSatus = inquiryBill.getString("billstatus");
        String bizstatus = String.valueOf(inquiryBill.getString("bizstatus"));
        String opentype = inquiryBill.getString("opentype");
        Date enddate = inquiryBill.getDate("enddate");
        // The condition passes when the bill is audited and either bizstatus is B, or the open
        // type is visible auto-open with an enddate already before now. For example, an audited
        // bill with bizstatus B passes whatever its open type or deadline.
        if (!(BillStatusEnum.AUDIT.getVal().equals(billSatus)
                && ("B".equals(bizstatus)
                || (SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(opentype)
                && enddate.before(new Date()))))) {
            view.showErrorNotification(ResManager.loadKDString("不符合条件，无法比价", "SouInquiryList_5", "scm-sou-formplugin"));
            return;
        }

        DynamicObject[] savedCompareData = SouInquiryUtil.getSavedCompareData(billno);
        // Saved comparison bills lead to a yes/no confirm, and the tool then opens only from
        // confirmCallBack on Yes. The return here keeps it from opening twice.
        if (savedCompareData.length != 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCOMPARE_ACTIONID, this);

            String confirmTip = MessageFormat.format(
                    ResManager.loadKDString("询价单{0}已生成保存的比价单，是否继续？", "SouInquiryList_28", "scm-sou-formplugin"), billno);
            getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            return;
        }
        this.openDealPage("sou_comparetool", inquiryBill.getPkValue(), billno, ShowType.MainNewTabPage);
    }

    /**
     * 终止询价单
     */
    private void terminateInquiryBill() {
        IFormView view = getView();
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (inquiryBill == null) {
            return;
        }
        // Per the messages, bizstatus D means already executed and E means already terminated;
        // both stop termination before any query runs.
        Object bizstatus = inquiryBill.get("bizstatus");
        if (bizstatus.equals("D")) {
            view.showMessage(ResManager.loadKDString("项目已执行，不能终止。", "SouInquiryList_7", "scm-sou-formplugin"));
            return;
        }
        if (bizstatus.equals("E")) {
            view.showMessage(ResManager.loadKDString("项目已终止，无需终止。", "SouInquiryList_8", "scm-sou-formplugin"));
            return;
        }
        //比价单若已有下游单据，不能终止
        String billno = inquiryBill.getString("billno");
        QFilter qFilter = new QFilter("inquiryno", "=", billno);
        // queryOne takes a single comparison for this inquiry number, and only that comparison's
        // downstream bills are checked.
        DynamicObject souCompareDyn = QueryServiceHelper.queryOne("sou_compare", "id,inquiryno", new QFilter[]{qFilter});
        if (souCompareDyn != null) {
            // Purchase orders and purchase contracts count as downstream when an entry's srcbillid
            // equals the comparison id; one match of either kind blocks termination.
            QFilter qFilter2 = new QFilter("billentry.srcbillid", "=", souCompareDyn.getLong("id"));
            DynamicObject pmOrderDyn = QueryServiceHelper.queryOne("pm_purorderbill", "id", new QFilter[]{qFilter2});
            if (pmOrderDyn != null) {
                this.getView().showMessage(ResManager.loadKDString("比价单已有下游单据，不能终止。", "SouInquiryEdit_32", "scm-sou-formplugin", new Object[0]));
                return;
            }
            DynamicObject conmContractDyn = QueryServiceHelper.queryOne("conm_purcontract", "id", new QFilter[]{qFilter2});
            if (conmContractDyn != null) {
                this.getView().showMessage(ResManager.loadKDString("比价单已有下游单据，不能终止。", "SouInquiryEdit_32", "scm-sou-formplugin", new Object[0]));
                return;
            }
        }
        // The end page receives an empty inquiry number and opens as a modal; its close triggers
        // the list refresh in closedCallBack.
        this.openDealPage("sou_inquiryend", inquiryBill.getPkValue(), "", ShowType.Modal);
    }

    /**
     * 比价结果
     */
    private void compareResult() {
        IFormView view = getView();
        DynamicObject inquiryBill = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (inquiryBill == null) {
            return;
        }
        // verifyCompareResult returns a map whose "succed" is the string "true" or "false", plus a
        // "message". Any other succed value matches neither branch, and nothing is shown.
        Map<String, Object> compareResult = SouInquiryUtil.verifyCompareResult(inquiryBill);
        if ("false".equals(compareResult.get("succed"))) {
            view.showMessage(compareResult.get("message").toString());
            return;
        }
        if ("true".equals(compareResult.get("succed"))) {
            // A one-element array lets the lambda assign the id. Rows are ordered by id and
            // forEach keeps the last one, so with several audited comparisons the highest id is
            // opened.
            Long[] pkId = new Long[1];
            // try-with-resources closes the DataSet even if reading a row throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("SouInquiryList", "sou_compare", "id",
                    new QFilter[]{new QFilter("inquiryno", "=", inquiryBill.getString("billno")).and("billstatus", "=", BillStatusEnum.AUDIT.getVal())},
                    "id")) {
                dataSet.forEach(row -> pkId[0] = row.getLong("id"));
            }
            if (pkId[0] == null) {
                view.showMessage(ResManager.loadKDString("不存在此询价单的比价单。", "SouInquiryList_9", "scm-sou-formplugin"));
            } else {
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("sou_compare", ShowType.MainNewTabPage, OperationStatus.VIEW, pkId[0], null, null);
                view.showForm(showParam);
            }

        }
    }

    /**
     * Opens a form with inquiryBillId and inquiryno as parameters. The callback id is "terminate"
     * for every page opened here, and closedCallBack ignores the id and refreshes the list.
     */
    private void openDealPage(String pageKey, Object pkVale, String billno, ShowType showType) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("inquiryBillId", pkVale);
        paramMap.put("inquiryno", billno);
        getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, "terminate"), showType));
    }

    /**
     * 变更报价截止时间
     */
    private void alertDate() {
        IFormView view = getView();
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject inquiryObj = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (null == inquiryObj)
            return;
        Object bizStatus = inquiryObj.get("bizstatus");
        // The deadline can change only while bizstatus equals the ENROLMENT value. A null
        // bizstatus skips this check.
        if (null != bizStatus && !BizStatusEnum.ENROLMENT.getVal().equals(bizStatus.toString())) {
            view.showMessage(ResManager.loadKDString("询价单项目状态为报价中的才能变更时间。", "SouInquiryList_13", "scm-sou-formplugin"));
            return;
        }
        String openTypeObj = inquiryObj.getString("opentype");
        int supQuoNumObj = inquiryObj.getInt("supquonum");
        // The deadline guard applies only to auto-open types with at least one supplier quote.
        // With supquonum 0, the deadline can still be changed after it has passed.
        if (supQuoNumObj > 0 && (SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(openTypeObj) || SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal().equals(openTypeObj))) {
            // This compares milliseconds with TimeServiceHelper.now(); a deadline equal to that
            // time is already refused.
            if (inquiryObj.getDate("enddate").getTime() <= TimeServiceHelper.now().getTime()) {
                view.showMessage(ResManager.loadKDString("系统正在执行开标，不允许变更报价截止时间。", "SouInquiryList_21", "scm-sou-formplugin"));
                return;
            }
        }
        paramMap.put("billid", inquiryObj.getPkValue());
        paramMap.put("enddate", inquiryObj.getDate("enddate"));
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_alertdate", paramMap, new CloseCallBack(this, "alertDateAction"), ShowType.Modal));
    }

    private void turnsQuote() {
        IFormView view = getView();
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject inquiryObj = BillFormUtil.getSelectData(view, "sou_inquiry");
        if (null == inquiryObj)
            return;
        Object bizStatus = inquiryObj.get("bizstatus");
        // Another round is allowed only in the OPENEDTHEBID status; a null bizstatus skips this
        // check.
        if (null != bizStatus && !BizStatusEnum.OPENEDTHEBID.getVal().equals(bizStatus.toString())) {
            view.showMessage(ResManager.loadKDString("询价单项目状态为已开标的才能多轮报价。", "SouInquiryList_14", "scm-sou-formplugin"));
            return;
        }
        String turns = inquiryObj.getString("turns");
        if (turns != null && turns.equals(getMaxTurns())) {
            view.showMessage(String.format(
                    ResManager.loadKDString("该询价单的报价轮次是第%s轮，不允许再进行多轮报价。", "SouInquiryList_15", "scm-sou-formplugin"),
                    getMaxTurns()));
            return;
        }
        String billNo = inquiryObj.getString("billno");
        // Any comparison for this inquiry number blocks a new round, and all of their bill numbers
        // are listed in one message.
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("sou_compare", "billno", new QFilter[]{new QFilter("inquiryno", "=", billNo)});
        if (dyoCol != null && dyoCol.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("该询价单已生成比价单", "SouInquiryList_18", "scm-sou-formplugin"));
            for (DynamicObject dyo : dyoCol) {
                // Each bill number is followed by a comma, the last one included, before the
                // closing text is appended.
                sb.append(dyo.getString("billno")).append(',');
            }
            sb.append(ResManager.loadKDString("请先删除比价单再进行多轮报价。", "SouInquiryList_19", "scm-sou-formplugin"));
            view.showMessage(sb.toString());
            return;
        }
        paramMap.put("billid", inquiryObj.getPkValue());
        paramMap.put("billno", inquiryObj.getString("billno"));
        paramMap.put("enddate", inquiryObj.getDate("enddate"));
        paramMap.put("inquirytitle", inquiryObj.getString("inquirytitle"));
        // The currency is passed as its primary key through SrmCommonUtil rather than as the whole
        // object.
        paramMap.put("curr", SrmCommonUtil.getPkValue(inquiryObj.getDynamicObject("curr")));
        // The next round number is derived here: turns "3" becomes "4", and a null or empty turns
        // becomes "2", so a bill without a round counts as round one.
        if (turns != null && !turns.equals("")) {
            turns = String.valueOf(Integer.parseInt(turns) + 1);
        } else {
            turns = "2";
        }
        paramMap.put("turns", turns);
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_inquiryturns", paramMap, new CloseCallBack(this, "turnsQuoteAction"), ShowType.Modal));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list refreshes after any child form closes, whatever its action id, so status
        // changes made by alertDate, turns or end pages appear.
        getView().updateView("billlistap");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(CONFIRMCOMPARE_ACTIONID, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The selection is read again when the answer arrives, and nothing opens if no
                // single bill is selected then.
                DynamicObject inquiryBill = BillFormUtil.getSelectData(getView(), "sou_inquiry");
                if (inquiryBill != null) {
                    this.openDealPage("sou_comparetool", inquiryBill.getPkValue(), inquiryBill.getString("billno"), ShowType.MainNewTabPage);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // getListSelectedData supplies the primary keys chosen on the list for the operation about
        // to run.
        Object[] selectedRows = args.getListSelectedData().getPrimaryKeyValues();
        switch (operateKey) {
            case "quote":
                if (selectedRows != null) {
                    ((AbstractOperate) args.getSource()).getOption().setVariableValue("quote_source", "sou");
                    // More than one row cancels with a tip. Exactly one row is checked by the
                    // remote verifyQuote service of the quo app, and zero rows go on without
                    // verification.
                    if (selectedRows.length > 1) {
                        getView().showTipNotification(
                                ResManager.loadKDString("一次只能选择一张询价单代理报价。", "SouInquiryList_31", "scm-sou-formplugin"));
                        args.setCancel(true);
                    } else if (selectedRows.length == 1) {
                        Object pk = selectedRows[0];
                        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm",
                                "quo", "IQuoInquiryService", "verifyQuote", new Object[]{pk, null});
                        // The remote service reports failure with the string "false" under
                        // "succed". Its message is shown as a tip and the operation is cancelled.
                        if ("false".equals(result.get("succed"))) {
                            getView().showTipNotification(result.get("message").toString());
                            args.setCancel(true);
                            return;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only the sort order is set here; no filter is added, and the list shows the highest ids
        // first.
        e.setOrderBy("id desc");// 按id倒序
    }
}
