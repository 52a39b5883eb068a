/*
 * Backs a bid-award dialog that is opened with a bid confirmation id ("bidBillId") and a currency
 * ("curr") in its custom params, and lets the user choose the winning supplier and confirm the
 * award. On creation, bindData queries every quote for that bill and caches each supplier's latest
 * amount. It then pre-selects the cheapest supplier and amount. Choosing the confirm item on a
 * supplier with status number QZGYS first raises an OK/Cancel prompt, and the callback re-invokes
 * the operation. After the operation succeeds, confirmBid writes the award onto the sou_bidbillcfm
 * record and spreads the amount over its material rows. It then saves the record, returns
 * isConfirmed to the parent and closes the dialog.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.sou.common.SouCommonUtil;

/**
 * 竞价单定标
 */
public class SouBidConfirmPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Operation key of the award action; beforeItemClick, afterDoOperation and confirmCallBack all
     * match against it.
     */
    private static final String CONFIRM = "confirm";
    /**
     * Callback id that ties the QZGYS warning prompt to confirmCallBack.
     */
    private static final String CONFIRMCALLBACK = "CONFIRMCALLBACK";

    /**
     * 数据初始化事件
     *
     * @param e 事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 给单据数据绑定关联信息
        bindData();
    }

    /**
     * Hooks the supplier field's F7 lookup to beforeF7Select and the toolbar clicks to
     * beforeItemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
        Toolbar tb = this.getControl("toolbarap");
        tb.addItemClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the confirm item with a QZGYS supplier is intercepted; the click is cancelled until
        // the user answers the prompt.
        if (CONFIRM.equals(itemKey) && hasQZGYS()) {
            evt.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("中标供应商为潜在供应商，不是正式供应商，后续无法下推单据，是否确认？", "SouBidConfirmPlugin_1", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK));
        }
    }

    /**
     * Returns true only when a supplier is selected and its supplier_status number is exactly
     * "QZGYS"; an empty field gives false.
     */
    public boolean hasQZGYS() {
        DynamicObject supplierDyn = (DynamicObject) this.getModel().getValue("supplier");
        if (null != supplierDyn && "QZGYS".equals(supplierDyn.getString("supplier_status.number"))) {
            return true;
        }
        return false;
    }

    /**
     * 给单据数据绑定关联信息
     */
    public void bindData() {
        // 1.竞价单对应的参与报价供应商、报价时间、报价金额
        DynamicObjectCollection quoBidBills = getSouBidBillForView();

        // A missing or empty result (for example, no bidBillId) leaves the new dialog unfilled.
        if (quoBidBills == null || quoBidBills.isEmpty()) {
            return;
        }
        // Must run before the setValue calls below, which read minAmount and minSupplier from the
        // page cache.
        cacheSupplierAndAmount(quoBidBills);

        // 2.币种
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // The currency is taken from the caller's params, not from the queried bill.
        Object curr = param.get("curr");

        // 给界面竞价标题、中标金额、中标供应商、币种赋值
        DynamicObject data = quoBidBills.get(0);
        // Every row carries the same bill name, so the first row is enough for the title.
        IDataModel model = this.getModel();
        model.setValue("bidtitle", data.get("name"));
        // Sets the amount before the supplier, so propertyChanged on supplier then overwrites it
        // with that supplier's own cached amount (the same value).
        model.setValue("amount", this.getPageCache().get("minAmount"));
        model.setValue("supplier", this.getPageCache().get("minSupplier"));
        model.setValue("curr", curr);
    }

    /**
     * Expects rows ordered by quote date descending; the first row seen per supplier is taken as
     * that supplier's latest quote.
     */
    public void cacheSupplierAndAmount(DynamicObjectCollection quoBidBills) {
        if (quoBidBills.isEmpty()) {
            return;
        }
        // Sizes the map so that n entries fit without rehashing at the default 0.75 load factor;
        // LinkedHashMap keeps the query order for the minimum search.
        Map<String, String> supAmountMap = new LinkedHashMap<String, String>((int) (quoBidBills.size() / 0.75));
        for (int i = 0; i <= quoBidBills.size() - 1; i++) {
            DynamicObject quoBidBill = quoBidBills.get(i);
            BigDecimal quoAmount = quoBidBill.getBigDecimal("quoteamount");
            // 供应商最后报价以及对应报价金额存入Map中，按最后一次报价的报价时间降序排列，故此处报价去第一次查询结果
            if (!supAmountMap.containsKey(quoBidBill.getString("quotesupplier"))) {
                supAmountMap.put(quoBidBill.getString("quotesupplier"), quoAmount.toString());
            }
        }
        // Stores each supplier id string as a page-cache key with its amount string, which
        // propertyChanged looks up when the supplier changes.
        this.getPageCache().put(supAmountMap);

        // Zero serves as the "not yet set" marker, so the first entry's amount seeds the minimum.
        BigDecimal minAmount = BigDecimal.ZERO;
        String minSupplier = "";
        for (Map.Entry<String, String> entry : supAmountMap.entrySet()) {
            BigDecimal quoAmount = new BigDecimal(entry.getValue());
            if (BigDecimal.ZERO.compareTo(minAmount) == 0) {
                minAmount = quoAmount;
            }
            if (StringUtils.isEmpty(minSupplier)) {
                minSupplier = entry.getKey();
            }
            // Because the test is >=, the later of two suppliers with equal amounts wins. Example:
            // A=100, B=80, C=90 gives minimum 80 and supplier B.
            if (minAmount.compareTo(quoAmount) >= 0) {
                minAmount = quoAmount;
                minSupplier = entry.getKey();
            }
        }
        // Both values are stored as strings because the page cache holds strings.
        this.getPageCache().put("minAmount", minAmount.toString());
        this.getPageCache().put("minSupplier", minSupplier);
    }

    /**
     * 操作事件
     *
     * @param afterDoOperationEventArgs 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the confirm operation is handled; other keys fall through the switch.
        String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        switch (operateKey) {
            case CONFIRM:
                OperationResult result = afterDoOperationEventArgs.getOperationResult();
                // The award is written only when the framework operation itself succeeded.
                if (result.isSuccess()) {
                    confirmBid();
                }
                break;
        }
    }

    /**
     * 定标确认
     */
    public void confirmBid() {
        // 1.获取页面模型和视图参数
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 2.获取所选供应商并校验
        DynamicObject supplier = (DynamicObject) model.getValue("supplier");
        // Without a supplier nothing is loaded or saved, and the dialog stays open.
        if (null == supplier) {
            view.showMessage(ResManager.loadKDString("请选择一个供应商", "SouBidConfirmPlugin_0", "scm-sou-formplugin", new Object[0]));
            return;
        }

        // 3.获取竞价单对应的竞价确认单
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        // Loads the full confirmation record so that its header, quote rows and material rows can
        // be changed and saved together.
        DynamicObject bidCfm = BusinessDataServiceHelper.loadSingle(bidBillIdObj, "sou_bidbillcfm");

        // 4.获取中标价和币种精度
        BigDecimal amount = CommonUtil.getBigDecimalPro(model.getValue("amount"));
        // sumtaxamount is the estimated total that the award is compared with and that later
        // divides each row's share.
        BigDecimal sumTaxAmount = CommonUtil.getBigDecimalPro(bidCfm.get("sumtaxamount"));
        DynamicObject curr = BusinessDataServiceHelper.loadSingleFromCache(bidCfm.getLong("curr_id"), "bd_currency");
        curr.getInt("priceprecision");

        // 5.给定标供应商赋值
        bidCfm.set("bidamount", amount);
        bidCfm.set("supplier", supplier.getPkValue());
        // The profit is the estimate minus the award; for example, 1000 − 900 = 100.
        bidCfm.set("bidprofit", sumTaxAmount.subtract(amount));
        bidCfm.set("decider", RequestContext.get().getUserId());
        bidCfm.set("decidedate", new Date());
        // Marks the bill as awarded, and the decider and date above record the current user and
        // time.
        bidCfm.set("bidstatus", BidStatusEnum.CONFIRMED.getVal());
        bidCfm.set("audit", model.getValue("audit"));

        //  6.判断中标供应商和金额是否对外公开
        boolean bidForShowWinCompany = bidCfm.getBoolean("open3");
        // The winner and the amount are copied to the public fields (supplier1, amount1) only when
        // the open3 and open4 flags allow it.
        if (bidForShowWinCompany) {
            bidCfm.set("supplier1", supplier.getPkValue());
        }
        boolean bidForShowWinAmount = bidCfm.getBoolean("open4");
        if (bidForShowWinAmount) {
            bidCfm.set("amount1", amount);
        }

        //  7.标记供应商报价状态
        DynamicObjectCollection supQuoEntrys = bidCfm.getDynamicObjectCollection("entryentity1");
        // Only suppliers that actually quoted are marked as losers; rows for suppliers that never
        // quoted keep their status.
        Set<String> quoSupIdSet = getQuoSupIdSet();
        for (DynamicObject supQuoEntry : supQuoEntrys) {
            DynamicObject quoSup = supQuoEntry.getDynamicObject("entrysupplier");
            if (null == quoSup) {
                continue;
            }
            String quoSupId = quoSup.getPkValue().toString();
            // IDs are compared as strings because the quote set holds string ids.
            if (supplier.getPkValue().toString().equals(quoSupId)) {
                supQuoEntry.set("supentrystatus", SupBidStatusEnum.WINTHEBID.getVal());
            } else if (quoSupIdSet.contains(quoSupId)) {
                supQuoEntry.set("supentrystatus", SupBidStatusEnum.FAILTHEBID.getVal());
            }
        }
        // 8.中标供应商的赋值
        DynamicObjectCollection materialEntrys = bidCfm.getDynamicObjectCollection("entryentity"); // 物料明细分录
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal winPrice = BigDecimal.ZERO;
        BigDecimal winTaxPrice = BigDecimal.ZERO;
        BigDecimal taxRate = BigDecimal.ZERO;
        DynamicObject materialEntry;
        String taxType = bidCfm.getString("taxtype");
        // 取竞价确认单的币种精度
        int scale = bidCfm.getInt("curr.priceprecision");
        // 定标公式  本行物料中标金额 =  （本行物料预估金额/本单总预估金额）*（本单总中标金额） 第一行为余值
        for (int maxIndex = materialEntrys.size() - 1; maxIndex >= 0; maxIndex--) {
            // Walks the rows from last to first, so row 0 is handled after all the others and
            // receives the remainder.
            materialEntry = materialEntrys.get(maxIndex);
            curTaxAmount = materialEntry.getBigDecimal("taxamount");
            qty = materialEntry.getBigDecimal("qty");
            taxRate = materialEntry.getBigDecimal("taxrate");
            BigDecimal dctrate = materialEntry.getBigDecimal("dctrate");
            // Row 0 takes the award minus the sum of the other rows, so the row amounts always add
            // up to the award exactly.
            if (maxIndex == 0) {
                curTaxAmount = amount.subtract(totalAmount);
            } else {
                // Each row's share is its estimate × award ÷ estimated total, rounded up at 10
                // decimals. Example: estimates 300, 200 and 500, total 1000, award 900 give 450
                // and 180, then row 0 gets 900 − 630 = 270. A zero total makes divide throw
                // ArithmeticException.
                curTaxAmount = curTaxAmount.multiply(amount).divide(sumTaxAmount, 10, RoundingMode.CEILING);
                totalAmount = totalAmount.add(curTaxAmount);
            }
            // 计算含税单价
            winTaxPrice = CalculateUtils.calTaxPrice(curTaxAmount, qty, dctrate, scale);
            // 不含税单价计算 ，按单表头含税类型计算
            if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
                // With tax-inclusive pricing the net price is derived from the tax-inclusive price
                // through the in-tax formula; otherwise the plain tax formula is used. Both use
                // the bill currency's price precision.
                winPrice = CalculateUtils.calPriceIsPriceInTax(taxRate, winTaxPrice, scale);
            } else {
                winPrice = CalculateUtils.calPrice(winTaxPrice, taxRate, scale);
            }
            // 中标含税单价、中标不含税单价、中标金额，中标供应商赋值
            materialEntry.set("wintaxprice", winTaxPrice);
            materialEntry.set("winprice", winPrice);
            materialEntry.set("winamount", curTaxAmount);
            materialEntry.set("winsupplier", supplier.getPkValue());
        }
        // 9.竞价确认单保存
        SaveServiceHelper.save(bidCfm.getDynamicObjectType(), new Object[]{bidCfm});
        // 10.按物料分录更新相关状态
        DynamicObjectCollection entryentity = bidCfm.getDynamicObjectCollection("entryentity");
        // Runs after the save, on the same material rows, so that it sees the awarded values.
        SouCommonUtil.updatePmStatus(entryentity);
        // 11.返回赋值并关闭定标界面
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("isConfirmed", true);
        // The parent form receives isConfirmed=true before the dialog closes.
        view.returnDataToParent(returnData);
        view.close();
    }

    /**
     * Returns one row per quote on the bill, newest quote date first and then by amount, which is
     * the order cacheSupplierAndAmount relies on.
     */
    public DynamicObjectCollection getSouBidBillForView() {
        // 获取传递参数Map<String,Object>
        Map<String, Map<String, Object>> params = getParams();
        //查询字段
        String selectFields = "name,entryentity2.quotesupplier.id quotesupplier,entryentity2.quotedate quotedate,entryentity2.quoteamount quoteamount";
        // 排序字段：最后一次报价的时间降序减少查询次数
        String orderBys = "entryentity2.quotedate desc,entryentity2.quoteamount";
        // Aliases such as "quotesupplier" make the nested entry fields readable by plain names in
        // the result rows.
        return ORMUtil.queryDynamicObjectCollection("sou_bidbillcfm", selectFields, params, orderBys);
    }

    /**
     * 获取查询参数，条件：竞价单
     *
     * @return 按竞价单id过滤的查询参数，竞价单id为空时返回null
     */
    public Map<String, Map<String, Object>> getParams() {
        // The bill id is read from the dialog's custom params, as it is in confirmBid and
        // getQuoSupIdSet.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        // Without an id no filter is built and null is returned.
        if (bidBillIdObj == null) {
            return null;
        }
        // 条件拼接
        Map<String, Map<String, Object>> params = new HashMap(2);
        Map<String, Object> idMap = new HashMap(1);
        // The id is parsed to long; a non-numeric value throws NumberFormatException.
        idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
        params.put("id", idMap);
        return params;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the supplier field is restricted; other F7 fields open without changes.
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            // 点击选择中标供应商按钮
            case "supplier":
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Object bidBillId = parameter.getCustomParam("bidBillId");
                if (bidBillId != null) {
                    // 只能从参与报价的供应商中选择
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Limits the lookup to suppliers that quoted on this bill; an empty set leaves
                    // no supplier to choose.
                    Set<String> quoSupIdSet = getQuoSupIdSet();
                    Set<Long> quoSupIds = new HashSet<>();
                    quoSupIdSet.forEach(s -> quoSupIds.add(Long.valueOf(s)));
                    // The quoted ids are converted from strings to Long to match the id column in
                    // the filter.
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", quoSupIds));
                    // Asks the supplier list to show suppliers of every status, so that QZGYS
                    // suppliers can still be chosen.
                    formShowParameter.setCustomParam("setSupStatusShowAll", "true");
                    formShowParameter.setMultiSelect(false);
                } else {
                    // 竞价单id为空，不允许弹出界面
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the QZGYS prompt's callback with a Yes result re-runs the confirm operation, which
        // then goes through afterDoOperation.
        if (CONFIRMCALLBACK.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.getView().invokeOperation(CONFIRM);
        }
    }

    /**
     * 获取竞价单对应的参与报价供应商
     *
     * @return 参与报价的供应商id集合
     */
    public Set<String> getQuoSupIdSet() {
        // Returns each supplier that has a quote row on the bill as a string id; duplicate quotes
        // collapse in the set, and no bill id gives an empty set.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object bidBillId = parameter.getCustomParam("bidBillId");
        Set<String> idSet = new HashSet<>();
        if (bidBillId != null) {
            // The request trace id is used as the DataSet's algorithm key.
            DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_bidbillcfm",
                    "entryentity2.quotesupplier quotesupplier", new QFilter[]{new QFilter("id", "in", bidBillId)}, "id");
            // try-with-resources closes the DataSet after iteration, even if an exception is
            // thrown.
            try (DataSet finalDataSet = dataSet) {
                finalDataSet.forEach(row -> idSet.add(row.getString("quotesupplier")));
            }
        }
        return idSet;
    }

    /**
     * 属性值改变
     *
     * @param e 参数
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // Keeps the amount in step with the chosen supplier, using the per-supplier cache filled
        // by cacheSupplierAndAmount.
        if ("supplier".equals(e.getProperty().getName())) {
            // Only the first change in the set is read; clearing the supplier (null) leaves the
            // amount as it was.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // The key is the supplier pk as a string; a supplier with no cached quote gets a
                // null amount.
                this.getModel().setValue("amount", this.getPageCache().get(String.valueOf(newValue.getPkValue())));
            }
        }
    }
}
