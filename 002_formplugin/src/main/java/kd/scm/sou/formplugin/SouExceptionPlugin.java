/*
 * Drives a dialog that applies an exception action to one bid bill, picked by the custom parameter
 * bidBillId. afterBindData loads that bill and fills the result combo with the actions its status
 * allows. The confirm operation reloads the bill, checks the chosen action against its status,
 * updates the status and timing fields, stores the suggestion text in terminate, saves and closes
 * the view. getSouBidBillForSave and getParams load the header together with the materialentry,
 * supquoentry and quoentry rows, so setPauseAmt and doDeleteEasInfo can read entry data from the
 * same object.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouBidBillUtil;

public class SouExceptionPlugin extends AbstractFormPlugin {

    private static Log log = LogFactory.getLog(SouExceptionPlugin.class);
    /**
     * Entry keys added to the load select list, so quotation rows are present when the pause
     * amount is ranked.
     */
    private static final String SUPQUOENTRY = "supquoentry";
    private static final String QUOENTRY = "quoentry";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Null when bidBillId is absent or no bill matches; bidStatus then stays null, so neither
        // the pause option nor the restart option is offered.
        DynamicObject bidBill = getSouBidBillForSave();
        String bidStatus = bidBill != null ? bidBill.getString("bidstatus") : null;
        ComboEdit result = this.getView().getControl("result");
        List<ComboItem> comboItems = new ArrayList<>();
        // 添加组合项
        ComboItem pause = new ComboItem(new LocaleString(ResManager.loadKDString("暂停竞价", "SouExceptionPlugin_6", "scm-sou-formplugin", new Object[0])), "A");
        ComboItem stop = new ComboItem(new LocaleString(ResManager.loadKDString("结束竞价", "SouExceptionPlugin_7", "scm-sou-formplugin", new Object[0])), "B");
        ComboItem terminate = new ComboItem(new LocaleString(ResManager.loadKDString("终止项目", "SouExceptionPlugin_8", "scm-sou-formplugin", new Object[0])), "C");
        ComboItem start = new ComboItem(new LocaleString(ResManager.loadKDString("竞价重启", "SouExceptionPlugin_9", "scm-sou-formplugin", new Object[0])), "D");
        // 如果是竞价中，则添加暂停竞价选项。否则置空
        if (BidStatusEnum.BIDDING.getVal().equals(bidStatus)) {
            comboItems.add(pause);
        } else {
            // Clears any preset result, so the dialog does not open with a value selected that is
            // absent from the list built here.
            this.getModel().setValue("result", null);
        }
        // End and terminate are always listed; confirm still checks the status, so ending a bill
        // that is not bidding is rejected there.
        comboItems.add(stop);
        comboItems.add(terminate);
        if (BidStatusEnum.PAUSED.getVal().equals(bidStatus)) {
            comboItems.add(start);
        }
        result.setComboItems(comboItems);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the confirm key is handled and other operations pass through untouched; the cast
        // requires the event source to be an AbstractOperate.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "confirm":
                this.confirm();
                break;
            default:
                break;
        }
    }

    /**
     * 确认按钮：
     * 1.暂停竞价：【竞价单主表-竞价状态】须为【竞价中】，改为【竞价暂停】，保存剩余时间、暂停时间和暂停时成交金额
     * 2.结束竞价：【竞价单主表-竞价状态】须为【竞价中】，改为【评标中】
     * 3.终止项目：【竞价单主表-竞价状态】不能是【已终止】或【已执行】，且不能有下游采购订单，改为【已终止】
     * 4.重启竞价：【竞价单主表-竞价状态】须为【竞价暂停】，改为【竞价中】，pausestarttime置为当前时间
     * 竞价单主表-描述：保存处理意见
     */
    private void confirm() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Date currDate = TimeServiceHelper.now();
        // The bill is reloaded rather than reused from afterBindData, so the status checks below
        // see the stored state at confirm time.
        DynamicObject bidBill = getSouBidBillForSave();
        if (bidBill == null) {
            log.info("获取竞价单据信息失败。");
            return;
        }
        String bidStatus = bidBill.getString("bidstatus");
        String result = (String) model.getValue("result");
        // 竞价时长（分钟）
        int bidTime = bidBill.getInt("bidtime");
        if (result != null) {
            switch (result) {
                case "A": // 暂停竞价
                    // Each branch returns before any save when its check fails, so values already
                    // set on bidBill are discarded with it.
                    if (!bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
                        view.showErrorNotification(ResManager.loadKDString("只有竞价中的单据，才能暂停竞价", "SouExceptionPlugin_1", "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    bidBill.set("bidstatus", BidStatusEnum.PAUSED.getVal());
                    // 竞价剩余时间
                    long restOfTime = 0;
                    // 暂停时间
                    Date pauseTime = bidBill.getDate("pausetime");
                    // A null pausetime means the bill has never been paused, so the remaining time
                    // is counted from opendate. Example: bidtime 30 gives 1,800,000 ms; opened 10
                    // minutes ago (600,000 ms), this leaves 1,200,000 ms.
                    if (pauseTime == null) {
                        // 计算剩余时间
                        Date openDate = bidBill.getDate("opendate");
                        restOfTime = bidTime * 60 * 1000 - (currDate.getTime() - openDate.getTime());
                    } else {
                        // 已暂停过,则从剩余时间中计算
                        restOfTime = bidBill.getLong("bidrestoftime");
                        // After an earlier pause, the stored remainder is reduced by the time
                        // since the last restart. Example: 1,200,000 ms stored and restarted 5
                        // minutes ago (300,000 ms) leaves 900,000 ms. Without pausestarttime
                        // nothing is subtracted.
                        Date pauseRestartDate = bidBill.getDate("pausestarttime");
                        if (pauseRestartDate != null) {
                            restOfTime -= (currDate.getTime() - pauseRestartDate.getTime());
                        }
                    }
                    // Zero or less means the bidding time has run out, and the method returns
                    // without saving.
                    if (restOfTime <= 0) {
                        view.showErrorNotification(ResManager.loadKDString("竞价时间已结束，无需暂停。", "SouExceptionPlugin_2", "scm-sou-formplugin", new Object[0]));
                        return;
                    } else {
                        // 保存剩余时间
                        bidBill.set("bidrestoftime", restOfTime);
                    }
                    // pausetime is set only after the remainder is computed, because its null
                    // check above chooses the first-pause formula.
                    bidBill.set("pausetime", currDate);
                    // 修改暂停时成交金额-最低报价
                    this.setPauseAmt(bidBill);
                    break;
                case "B": // 结束竞价
                    if (!bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
                        view.showErrorNotification(ResManager.loadKDString("只有竞价中的单据，才能结束竞价", "SouExceptionPlugin_3", "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    // After the move to evaluating, supplier selections are cleared and supplier
                    // details refreshed through SouBidBillUtil, before the common save below.
                    bidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
                    // 取消选中供应商
                    SouBidBillUtil.updateSupEntryNotBiddingStatus(bidBill);
                    this.updateSupplierInfo(bidBill);
                    break;
                case "C": // 终止项目
                    // Termination is refused for bills already ended or executed, and for bills
                    // whose id appears as srcbillid on any purchase order entry.
                    if (bidStatus.equals(BidStatusEnum.END.getVal())) {
                        view.showErrorNotification(ResManager.loadKDString("已终止，无需终止", "SouExceptionPlugin_0", "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    if (BidStatusEnum.EXECUTED.getVal().equals(bidStatus)) {
                        view.showErrorNotification(ResManager.loadKDString("已执行，无需终止", "SouExceptionPlugin_10", "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    long souBidId = bidBill.getLong("id");// 页面终止竞价单id
                    QFilter qFilter = new QFilter("billentry.srcbillid", "=", souBidId);
                    // queryOne serves only as an existence test; a single matching pm_purorderbill
                    // row blocks termination.
                    DynamicObject pmOrderDyn = QueryServiceHelper.queryOne("pm_purorderbill", "id", new QFilter[] {qFilter});
                    if (pmOrderDyn != null) {
                        getView().showMessage(
                            ResManager.loadKDString("竞价定标单已有下游单据，不能终止。", "SouExceptionPlugin_11", "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    bidBill.set("bidstatus", BidStatusEnum.END.getVal());
                    SouBidBillUtil.updateSupEntryNotBiddingStatus(bidBill);
                    break;
                case "D": // 重启竞价
                    if (!bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
                        view.showErrorNotification(ResManager.loadKDString("不是暂停状态的无需启动。", "SouExceptionPlugin_4", "scm-sou-formplugin", new Object[0]));
                        return;
                    }
                    bidBill.set("bidstatus", BidStatusEnum.BIDDING.getVal());
                    // pausestarttime marks when bidding resumed; the next pause subtracts the time
                    // elapsed since this point from the stored remainder.
                    bidBill.set("pausestarttime", TimeServiceHelper.now());
                    // The restart is saved here with the data entity type and saved again after
                    // the switch, together with the suggestion.
                    SaveServiceHelper.save(bidBill.getDataEntityType(), new Object[] {bidBill});
                    break;
            }
            // Runs for every action that passed its checks: the suggestion field is copied into
            // terminate before the single shared save.
            bidBill.set("terminate", model.getValue("suggestion"));
            SaveServiceHelper.save(bidBill.getDynamicObjectType(), new Object[] {bidBill});
            // 终止单据，删除EAS中相应信息
            if ("C".equals(result)) {
                deleteEASInfo(bidBill);
            }
            // The view closes only on success, so it stays open after any validation message.
            this.getView().close();
        } else {
            // 提示失败
            view.showErrorNotification(ResManager.loadKDString("请填写处理结果", "SouExceptionPlugin_5", "scm-sou-formplugin", new Object[0]));
        }
    }

    /**
     * 单据终止，删除EAS中相应信息
     *
     * @param bidBill 竞价单
     */
    protected void deleteEASInfo(DynamicObject bidBill) {
        // The remote cleanup is skipped entirely when ApiConfigUtil.hasEASConfig() returns false;
        // being protected, the method can be overridden by subclasses.
        if (ApiConfigUtil.hasEASConfig()) {
            doDeleteEasInfo(bidBill);
        }
    }

    private void doDeleteEasInfo(DynamicObject bidBill) {
        DynamicObject materialEntry = null;
        // Sets drop duplicate ids, since several material rows can share one srcbillid.
        Set<String> srcBillidSet = new HashSet<>(1024);
        Set<String> srcBillEntryidSet = new HashSet<>(1024);
        // 寻源明细
        DynamicObjectCollection materialCol = bidBill.getDynamicObjectCollection("materialentry");
        for (int j = 0; j < materialCol.size(); j++) {
            materialEntry = materialCol.get(j);
            srcBillidSet.add(materialEntry.getString("srcbillid"));
            srcBillEntryidSet.add(materialEntry.getString("srcentryid"));
        }
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<String, Object>();
        // Payload shape: data holds the soubid and soubidsrcentry id sets, and code is 200; it is
        // passed to ApiUtil.souBillDeleteEAS.
        dataMap.put("soubid", srcBillidSet);
        dataMap.put("soubidsrcentry", srcBillEntryidSet);

        param.put("data", dataMap);
        param.put("code", 200);
        ApiUtil.souBillDeleteEAS(param);
    }

    /**
     * 更新供应商企业信息
     *
     * @param bidBill 竞价单
     */
    private void updateSupplierInfo(DynamicObject bidBill) {
        SouBidBillUtil.updateSupplierInfo(bidBill);
    }

    /**
     * 设置暂停时成交金额为最低报价
     * @param bidBill 竞价单
     */
    private void setPauseAmt(DynamicObject bidBill) {
        // 取供应商报价金额
        Map<String, BigDecimal> supQuoAmtMap = SouBidBillUtil.getNewestSupQuoAmtMap(bidBill);
        // The amount of the first ranked entry becomes pauseamt; an empty ranking leaves pauseamt
        // unchanged.
        List<Map.Entry<String, BigDecimal>> supQuoAmtList = SouBidBillUtil.rankSupQuoAmt(supQuoAmtMap);
        if (supQuoAmtList.size() > 0) {
            bidBill.set("pauseamt", supQuoAmtList.get(0).getValue());
        }
    }

    private DynamicObject getSouBidBillForSave() {
        // 获取竞价单信息
        Map<String, Map<String, Object>> params = getParams();
        // The select list is built from entity metadata for the header and then widened for each
        // entry, so all three entries load with the header.
        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "materialentry", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", SUPQUOENTRY, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", QUOENTRY, false);
        DynamicObject[] objs = ORMUtil.load("sou_bidbill", selectFields, params);
        // An empty result returns null, which confirm logs and afterBindData treats as having no
        // status.
        return objs.length == 0 ? null : objs[0];
    }

    private Map<String, Map<String, Object>> getParams() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        // A missing bidBillId yields a null filter map, which is passed on to ORMUtil.load as is.
        if (bidBillIdObj == null)
            return null;
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        // Builds the shape {id: {"=": value}}; the value is parsed from its string form, so a
        // non-numeric id throws NumberFormatException.
        idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
        params.put("id", idMap);
        return params;
    }

}
