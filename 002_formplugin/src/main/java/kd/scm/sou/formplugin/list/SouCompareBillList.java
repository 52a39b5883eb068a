/*
 * List plugin for comparison bills (sou_compare). Before the push-to-order toolbar items run, it
 * checks the material entries of the selected bills for suppliers whose status number is QZGYS and
 * blocks the push. Before submit, the same check asks the user to confirm instead, and
 * confirmCallBack runs submit again only after Yes. After a successful operation, afterDoOperation
 * starts order generation, upstream tracking or downstream order tracing. Order generation either
 * builds orders at once or opens the modal rule picker pur_botp_list, whose result closedCallBack
 * feeds to toMultOrder. The selection is read again from the billlistap control at each step.
 */
package kd.scm.sou.formplugin.list;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.scm.sou.common.SouPermUtil;

public class SouCompareBillList extends SouCoreBillListPlugin {

    /**
     * Action id that links the rule-picker form opened by openBotpListPage to its handling in
     * closedCallBack.
     */
    private static final String ACTION_BOTPLIST= "botpList";
    /**
     * Callback id of the submit confirmation; confirmCallBack resubmits only when the closed box
     * carries this id.
     */
    private static final String CONFIRMCALLBACK = "CONFIRMCALLBACK";

    /**
     * Can cancel the clicked item. Both checks below run one query per selected bill, so their
     * cost grows with the size of the selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // These are the two push buttons, of which afterBindData shows one. Flagged entries here
        // are a hard stop with no way to continue.
        if ("tbltoorder".equals(itemKey) || "baritemap".equals(itemKey) ) {
            StringBuilder errorInfo = new StringBuilder();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for (Object pkId : primaryKeyValues) {
                // Returns one row per material entry of the given bill, with the bill's id and
                // billno repeated on each row.
                DynamicObjectCollection materialentryCol = QueryServiceHelper.query("sou_compare",
                        "id,billno,materialentry.supplier.supplier_status.number,materialentry.seq",
                        new QFilter[]{new QFilter("id", "in", pkId)});
                // Seq values of the entries whose supplier has status QZGYS; an empty list means
                // the bill passes.
                List<Integer> indexOfQzgys = indexOfQzgys(materialentryCol);
                if (!indexOfQzgys.isEmpty()) {
                    // Reading row 0 is reached only when at least one entry matched, so the
                    // collection is not empty. Each flagged bill adds one line: its billno, a
                    // colon, then the message with {0} filled from the seq list.
                    errorInfo.append(materialentryCol.get(0).getString("billno")).append(":")
                            .append(MessageFormat.format(ResManager.loadKDString("物料分录第{0}行供应商为潜在供应商，认证为正式供应商才能关联下游单据。",
                                    "SouCompareBillList_3", "scm-sou-formplugin",
                                    new Object[0]), CommonUtil.integerList2str(indexOfQzgys)))
                            .append("\n");
                }
            }
            String errorString = errorInfo.toString();
            // One flagged bill is enough to cancel the whole click, even if the other selected
            // bills pass.
            if (!"".equals(errorString)) {
                this.getView().showMessage(ResManager.loadKDString("潜在供应商校验", "SouCompareBillList_8",
                        "scm-sou-formplugin", new Object[0]), errorString, MessageTypes.Default);
                evt.setCancel(true);
            }
        }

        // Applies only when the submit button fires the submit operation, not to other operations
        // bound to that item.
        if ("tblsubmit".equals(itemKey) && "submit".equals(evt.getOperationKey())) {
            StringBuilder confirmInfo = new StringBuilder();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for (Object pkId : primaryKeyValues) {
                DynamicObjectCollection materialentryCol = QueryServiceHelper.query("sou_compare",
                        "id,billno,materialentry.supplier.supplier_status.number,materialentry.seq",
                        new QFilter[] { new QFilter("id", "in", pkId) });
                List<Integer> indexOfQzgys = indexOfQzgys(materialentryCol);
                if (!indexOfQzgys.isEmpty()) {
                    confirmInfo.append(materialentryCol.get(0).getString("billno")).append(":")
                            .append(MessageFormat.format(ResManager.loadKDString("物料分录第{0}行供应商为潜在供应商，不是正式供应商，后续无法下推单据，是否继续提交？", "SouCompareBillList_4",
                                            "scm-sou-formplugin", new Object[0]), CommonUtil.integerList2str(indexOfQzgys)))
                            .append("\n");
                }
            }
            String confirmString = confirmInfo.toString();
            if (!"".equals(confirmString)) {
                // Unlike the push check, submit is allowed after confirmation. The reply comes
                // back through confirmCallBack with the id CONFIRMCALLBACK.
                this.getView().showConfirm(ResManager.loadKDString("潜在供应商校验", "SouCompareBillList_8",
                        "scm-sou-formplugin", new Object[0]), confirmString, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRMCALLBACK));
                // The original click is always cancelled here, so a flagged submit only runs again
                // from confirmCallBack.
                evt.setCancel(true);
            }
        }
    }

    /**
     * Walks the entry rows in query order and collects the seq of each row whose supplier status
     * number is QZGYS. The result is empty for an empty collection. The initial capacity is the
     * row count, which is an upper bound on the result.
     */
    private List<Integer> indexOfQzgys(DynamicObjectCollection materialentryCol) {
        List<Integer> indexs = new ArrayList<>(materialentryCol.size());
        for (DynamicObject row : materialentryCol) {
            if ("QZGYS".equals(row.getString("materialentry.supplier.supplier_status.number"))) {
                indexs.add(row.getInt("materialentry.seq"));
            }
        }
        return indexs;
    }

    /**
     * 判断选中的比价单中是否有已采纳的潜在供应商报价分录
     * 
     * @return boolean
     */
    public boolean hasQZGYS() {
        // Looks at all selected bills, not just the first. Each row pairs one quote entry's adopt
        // flag with its supplier status.
        BillList list = this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName(), "sou_compare",
                "quoentry.isadopt,quoentry.entrysupplier.supplier_status.number",
                new QFilter[]{new QFilter("id", "in", pks)}, null)) {
            Iterator<Row> rowItr = ds.iterator();
            while (rowItr.hasNext()) {
                Row row = rowItr.next();
                if (row.getBoolean("quoentry.isadopt")
                        && "QZGYS".equals(row.getString("quoentry.entrysupplier.supplier_status.number"))) {
                    // Stops at the first adopted QZGYS entry. Returning inside try-with-resources
                    // still closes the DataSet.
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs after any list operation. The switch below dispatches on the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operate = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        // A missing result counts as failure, so nothing follows an operation that did not report
        // success.
        if (afterDoOperationEventArgs.getOperationResult() == null
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        switch (operate) {
            case "toeasorder":
                this.toOrder();
                break;
            case "mytrackup":
                this.trackUp();
                break;
            case "traceorder":
                BillList list = this.getView().getControl("billlistap");
                Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
                // Traces the downstream orders of every selected bill in one call.
                SouCommonUtil.traceDowOrder(pks, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Exactly one of the two push buttons is visible at a time. beforeItemClick guards both.
        if (ApiConfigUtil.hasEASConfig()) { // 是否配置了EAS对接
            this.getView().setVisible(Boolean.TRUE, new String[] { "tbltoorder" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "baritemap" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "tbltoorder" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "baritemap" });
        }
    }

    /**
     * Loads the full selected bills and runs verifyEASOrder. On success, an empty botp value
     * creates orders directly with no rule number. Otherwise the value is taken as the candidate
     * rules, and the rule picker opens. On failure, the returned title and message are shown.
     */
    protected void toOrder() {
        IFormView view = this.getView();
        BillList list = this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] compareBills = BusinessDataServiceHelper.load(pks,
                EntityMetadataCache.getDataEntityType("sou_compare"));
        // Only a null load result is caught here; an empty array goes on to verifyEASOrder.
        if (null == compareBills) {
            view.showMessage(ResManager.loadKDString("选中的单据不符合要求。", "SouCompareBillList_0", "scm-sou-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> resultMap = SouCompareBillUtil.verifyEASOrder(compareBills); // 校验数据
        if (resultMap.get("succed").equals("true")) {
            if ("".equals(resultMap.get("botp"))) {    //判断规则
                Map<String, Object> resultMsgMap = SouCompareBillUtil.toMultOrder(compareBills,null);
                // The result is shown only when both title and message are present; otherwise a
                // generic "generation failed, no data returned" message is shown.
                if(null!=resultMsgMap.get("title")&&null!=resultMsgMap.get("message")){
                    view.showMessage(resultMsgMap.get("title").toString(),resultMsgMap.get("message").toString(), MessageTypes.Default);
                }else{
                    view.showMessage(ResManager.loadKDString("单据生成失败", "SouCompareBillEdit_8", "scm-sou-formplugin", new Object[0]),
                            ResManager.loadKDString("未返回数据", "SouCompareBillEdit_9", "scm-sou-formplugin", new Object[0]),
                            MessageTypes.Default);
                }
            } else {
                // The selected keys are joined by objs2str into one string, and "order" is passed
                // as the target bill type.
                openBotpListPage(CommonUtil.objs2str(pks), (List<Object>) resultMap.get("botp"), "order");
            }
        }
        if (resultMap.get("succed").equals("false")){
            this.getView().showMessage(resultMap.get("title").toString(),resultMap.get("message").toString(), MessageTypes.Default);
            return;
        }
    }

    /**
     * Packs rules, tobilltype and pkstr into the custom parameters of a modal pur_botp_list form.
     * Closing that form calls closedCallBack with ACTION_BOTPLIST.
     */
    protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
        Map<String, Object> param = new HashMap<>();
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param,
                new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
        this.getView().showForm(formParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_BOTPLIST:
                // The return data is null when the picker closes without a choice, and nothing is
                // generated then.
                Object botpList_condition = closedCallBackEvent.getReturnData();
                if (botpList_condition == null) {
                    return;
                }
                BillList list = this.getView().getControl("billlistap");
                // The bills converted are those selected when the picker closes, which are read
                // again from the list.
                Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
                DynamicObject[] compareBills = BusinessDataServiceHelper.load(pks,
                        EntityMetadataCache.getDataEntityType("sou_compare"));
                Map<String, Object> result = (Map<String,Object>)botpList_condition;
                Object ruleNumber = result.get("rule");
                // The returned map must carry "rule". Without it, nothing is generated.
                if (ruleNumber == null) {
                    return;
                }
                Map<String, Object> resultMap = SouCompareBillUtil.toMultOrder(compareBills,String.valueOf(ruleNumber));
                this.getView().showMessage(resultMap.get("title").toString(),resultMap.get("message").toString(), MessageTypes.Default);
                // Refreshes the list so that status changes from order generation show.
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Checks view permission only against the first selected bill, but gathers linked bills for
     * all of them. Each bill type the user cannot view is dropped from the result, and its message
     * is added. For example, with no quote permission but matching inquiries, the tracker opens
     * with inquiry ids only and permMsg set.
     */
    private void trackUp() {
        BillList list = this.getView().getControl("billlistap");
        Object[] pkIds = list.getSelectedRows().getPrimaryKeyValues();
        if (pkIds != null && pkIds.length > 0) {
            Long pkId = (Long)pkIds[0];
            List<String> errMsgList = new ArrayList<>();
            List<String> noPermBill = new ArrayList<>();
            if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_compare", "sou_quote")) {
                noPermBill.add("sou_quote");
                errMsgList.add(ResManager.loadKDString("您没有[报价查询]的[查询]操作的功能权限", "SouCompareBillList_5", "scm-sou-formplugin", new Object[0]));
            }
            if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_compare", "sou_inquiry")) {
                noPermBill.add("sou_inquiry");
                errMsgList.add(ResManager.loadKDString("您没有[询价单]的[查询]操作的功能权限", "SouCompareBillList_6", "scm-sou-formplugin", new Object[0]));
            }
            // Joins the messages with a full-width comma, as used in the localized texts.
            String errMsg = String.join("，", errMsgList);
            Map<String, HashSet<Long>> result = getTrackUpBill(pkIds);
            result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
            // Shows an error and stops only when a permission is missing and nothing viewable is
            // left. Without permission gaps, the tracker opens even if the result is empty.
            if (!noPermBill.isEmpty() && result.isEmpty()) {
                getView().showErrorNotification(errMsg);
                return;
            }

            Map<String, Object> customParams = new HashMap();
            customParams.put("param", result);
            if (!errMsgList.isEmpty()) {
                customParams.put("permMsg", errMsg);
            }
            // Opens sou_lookuptracker in a new main tab with no close callback.
            FormShowParameter formParam =
                    BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, (CloseCallBack)null, ShowType.MainNewTabPage);
            this.getView().showForm(formParam);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouCompareBillList_1", "scm-sou-formplugin", new Object[0]));
        }

    }

    /**
     * Links bills by inquiry number. Each compare bill's inquiryno is matched against quotes'
     * inquiryno and inquiries' billno. A key appears only when matches exist, and the HashSet
     * drops duplicate ids.
     */
    private Map<String, HashSet<Long>> getTrackUpBill(Object pkObj) {
        Map<String, HashSet<Long>> resultMap = new HashMap<>();
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("sou_compare", "id,inquiryno", new QFilter[]{new QFilter("id", "in", pkObj)});
        List<Long> compareBillId = new ArrayList<Long>();
        List<String> inqueryBillNo = new ArrayList<String>();
        if ((null != dyoCol) && (dyoCol.size() > 0)) {
            for (DynamicObject dyo : dyoCol) {
                compareBillId.add(dyo.getLong("id"));
                inqueryBillNo.add(dyo.getString("inquiryno"));
            }
        }
        // Stays empty when the compare query found none of the given keys; the map is then
        // returned empty.
        if (compareBillId.size() > 0) {
            DynamicObjectCollection quoteDyoCol = QueryServiceHelper.query("sou_quote", "id,inquiryno",
                    new QFilter[]{new QFilter("inquiryno", "in", inqueryBillNo)});
            if ((null != quoteDyoCol) && (quoteDyoCol.size() > 0)) {
                List<Long> quoteIdList = DynamicObjectUtil.col2ListId(quoteDyoCol, "id");
                resultMap.put("sou_quote", new HashSet<Long>(quoteIdList));
            }
            // Inquiries are matched on their own billno, while quotes are matched on their
            // inquiryno field.
            DynamicObjectCollection inqueryDyoCol = QueryServiceHelper.query("sou_inquiry", "id,billno", new QFilter[]{new QFilter("billno", "in", inqueryBillNo)});
            if ((null != inqueryDyoCol) && (inqueryDyoCol.size() > 0)) {
                List<Long> inquiryIdList = DynamicObjectUtil.col2ListId(inqueryDyoCol, "id");
                resultMap.put("sou_inquiry", new HashSet<Long>(inquiryIdList));
            }
        }
        return resultMap;
    }

    /**
     * Only push1 is checked. It needs a selected compare bill whose inquiry, found by inquiry
     * number, has bizstatus C. Otherwise the operation is cancelled with a message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        switch (operateKey) {
        case "push1":
            IFormView view = this.getView();
            DynamicObject compareBill = BillFormUtil.getSelectData(view, "sou_compare");
            if (null == compareBill) {
                e.setCancel(true);
                break;
            }

            //更新发布结果时，校验定标以后再更新
            String inquiryNo = compareBill.getString("inquiryno");
            String selectFields = "id,billno,bizstatus";
            QFilter filter1 = new QFilter("billno", "=", inquiryNo);
            QFilter filter2 = new QFilter("bizstatus", "=", "C");
            // Only whether such an inquiry exists matters, so the query is capped at one row.
            DynamicObjectCollection inquiries = QueryServiceHelper.query("sou_inquiry",
                    selectFields, new QFilter[] { filter1,filter2},"id desc",1);
            if(inquiries.size() > 0){
                // Leaving without cancelling lets push1 proceed.
                return;
            }else{
                this.getView().showMessage(ResManager.loadKDString("比价单关联的询价单项目状态不是已定标，不能发布结果公告。", "SouCompareBillList_7",
                        "scm-sou-formplugin", new Object[0]));
                e.setCancel(true);
            }
            break;
        }
    }

    /**
     * Finishes the submit deferred by beforeItemClick. Any reply other than Yes under this
     * callback id leaves the bills unsubmitted.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (CONFIRMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.getView().invokeOperation("submit");
        }
    }
}
