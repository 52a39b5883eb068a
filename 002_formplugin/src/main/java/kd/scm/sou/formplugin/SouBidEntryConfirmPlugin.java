/*
 * Builds the confirmation form for a bid bill and writes the chosen award back to that bill.
 * bindData loads the bill by the "bidBillId" custom parameter. It then caches each supplier's
 * quote per material row in the page cache and fills the award combo with the quoting suppliers.
 * Last, it creates one result row per bill material line. Picking an awardobj value reads the
 * cached quote into quoprice. confirmBid reads the same cache to set the winning prices, amounts,
 * totals and supplier statuses, saves the bill and returns "isConfirmed" to the parent view.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.entity.QuoteWinInfo;

/**
 * 招标窗体插件
 */
public class SouBidEntryConfirmPlugin extends SouBidConfirmPlugin {

    /**
     * The body is empty and does not call super, so the superclass version of this method is not
     * run for this form.
     */
    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The form is filled from the stored bill each time new data is created.
        bindData();
    }

    /**
     * The steps run in order. Building the result map also fills supplierSet and the page cache
     * that propertyChanged and setSouBidInfo read later. The combo is then built from the supplier
     * entries, and only after that are the result rows created.
     */
    @Override
    public void bindData() {
        //新增  加载单据状态初始化界面
        DynamicObject bidInfo = getSouBidBillInfo();
        //中标供应商
        Set<Long> supplierSet = new HashSet<>();
        IPageCache pageCache = getView().getPageCache();

        Map<String, QuoteWinInfo> resultMap = SouBidBillUtil.getSupQuoWinMap(bidInfo.getDynamicObjectCollection("entryentity2"),
                "materialrowid", supplierSet, new Function<DynamicObject, IPageCache>() {
                    /*用来缓存物料行的报价*/
                    Map<String, String> cacheMap = new HashMap<>();

                    @Override
                    public IPageCache apply(DynamicObject info) {
                        String supplierId = info.getString("quotesupplier_id");
                        String materialRowId = info.getString("materialrowid");
                        // The key is supplier id and material row id joined by "-".
                        // propertyChanged and setSouBidInfo rebuild the same key to read the quote
                        // back.
                        String key = supplierId + "-" + materialRowId;
                        String quote = cacheMap.get(key);
                        BigDecimal quotePrice = info.getBigDecimal("quoteprice");
                        BigDecimal quoteTaxPrice = info.getBigDecimal("quotetaxprice");
                        // The value is the untaxed and taxed price joined by "-", with "0" for a
                        // null price; a price of 10 and a tax price of 11.3 give "10-11.3".
                        String value = (quotePrice == null ? "0" : quotePrice.toString())
                                + "-" + (quoteTaxPrice == null ? "0" : quoteTaxPrice.toString());
                        // Only cacheMap is checked, so the first row for a key in this bind
                        // replaces any page cache value left by an earlier bind.
                        if (StringUtils.isBlank(quote)) {
                            cacheMap.put(key, value);
                            pageCache.put(key, value);
                        }
                        return pageCache;
                    }
                });
        //更新投标供应商为combo类型数据
        createComBoValue(bidInfo.getDynamicObjectCollection("entryentity1"), supplierSet);
        //创建寻源结果表行
        DynamicObjectCollection materialEntry = bidInfo.getDynamicObjectCollection("entryentity");
        //设置项目信息
        setProjectInfo(bidInfo);
        //创建寻源结果表信息
        createAwardRowInfo(materialEntry, resultMap, bidInfo.getDynamicObject("curr"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet;
        String name = e.getProperty().getName();

        changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            //值无变化不处理
            if (newValue == null && oldValue == null) {
                continue;
            }
            if (newValue != null && newValue.equals(oldValue)) {
                continue;
            }
            switch (name) {
                //关联供应商
                case "awardobj": {
                    // Rebuilds the bindData cache key from the chosen supplier and the row's
                    // materialrowid; choosing the "1" item finds no entry, so the price is
                    // cleared.
                    String value = getPageCache().get(newValue + "-" + getModel().getValue("materialrowid", rowIndex));
                    if (StringUtils.isBlank(value)) {
                        getModel().setValue("quoprice", "", rowIndex);
                        break;
                    }
                    String[] split = value.split("-");
                    // Only a value with exactly two parts is used, and quoprice takes the second
                    // part, the taxed price.
                    if (split.length == 2) {
                        BigDecimal quoTaxPrice = converToBigDecimal(split[1]);
                        getModel().setValue("quoprice", quoTaxPrice, rowIndex);
                    } else {
                        getModel().setValue("quoprice", "", rowIndex);
                    }
                    break;
                }
            }
        }
    }

    private BigDecimal converToBigDecimal(String value) {
        // A null string gives zero. Any text that is not a number makes the BigDecimal constructor
        // throw NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value);
    }


    /**
     * 设置项目信息
     *
     * @param bidInfo
     */
    private void setProjectInfo(DynamicObject bidInfo) {
        getModel().setValue("bidtitle", bidInfo.getString("name"));
        // The audit date is set to the current server time each time the form is bound.
        getModel().setValue("auditdate", TimeServiceHelper.now());
    }

    /**
     * 创建寻源结果表行数据
     *
     * @param curr
     */
    private void createAwardRowInfo(DynamicObjectCollection materialEntry,
                                    Map<String, QuoteWinInfo> resultMap,
                                    DynamicObject curr) {
        TableValueSetter vs;
        AbstractFormDataModel model;
        QuoteWinInfo info;
        vs = new TableValueSetter();
        model = (AbstractFormDataModel) getModel();
        //先删除寻源物料信息
        model.deleteEntryData("entryentity");
        BigDecimal qty = null;
        for (int i = 0; i < materialEntry.size(); i++) {
            // The result map is keyed by the bill entry id. A line with no winning quote gets "1",
            // the "no award" combo item, and a zero quoprice.
            info = resultMap.get(materialEntry.get(i).getString("id"));
            vs.set("awardobj", info == null ? "1" : info.getSupplierId(), i);
            DynamicObject row = materialEntry.get(i);
            vs.set("material_id", row.getLong("material_id"), i);
            // The entry's primary key is kept as materialrowid. confirmBid groups by it, and
            // setSouBidInfo matches it to the bill entry id.
            vs.set("materialrowid", row.getPkValue(), i);

            String nameText = row.getString("materialnametext");
            // 查看是否已存在缓存值，不存在取物料值
            if (StringUtils.isBlank(nameText)) {
                // With no stored name text, the material's localized name is used.
                vs.set("materialnametext", row.getLocaleString("material.name").getLocaleValue(), i);
            } else {
                vs.set("materialnametext", nameText, i);
            }

            vs.set("unit_id", row.get("unit_id"), i);
            qty = row.getBigDecimal("qty");
            vs.set("qty", qty, i);
            // Every row takes the bill currency, so curr must be set on the bill.
            vs.set("currency_id", curr.getPkValue(), i);
            vs.set("price", row.getBigDecimal("price"), i);
            vs.set("quoprice", info == null ? BigDecimal.ZERO : info.getWinTaxPrice(), i);
        }
        // All rows collected in the loop are created in one batch call.
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 更新实体里面combo类型的值，投标供应商服务对方供应商字段取值
     */
    private void createComBoValue(DynamicObjectCollection quoSupplier, Set<Long> supplierSet) {
        ComboEdit awardComboEdit = (ComboEdit) getView().getControl("awardobj");
        List<ComboItem> comboItemList = new ArrayList<>();
        // The "no award" item with value "1" is always first, and it is the value other methods
        // treat as "not awarded".
        comboItemList.add(new ComboItem(new LocaleString(ResManager.loadKDString("不授标", "SouBidConfirmPlugin_2", "scm-sou-formplugin", new Object[0])), "1"));
        quoSupplier.forEach(info -> {
            String supplierId = info.getString("entrysupplier_id");
            // A supplier entry without entrysupplier gets no item, as the save path skips such
            // rows too.
            if (info.getDynamicObject("entrysupplier") == null) {
                return;
            }
            String supplierName = info.getDynamicObject("entrysupplier").getString("name");
            comboItemList.add(new ComboItem(new LocaleString(supplierName), supplierId));
        });
        awardComboEdit.setComboItems(comboItemList);
    }

    /**
     * 获取招标单(确认)信息
     *
     * @return
     */
    public DynamicObject getSouBidBillInfo() {
        // Returns null when the "bidBillId" custom parameter is missing. Otherwise only the listed
        // fields are loaded, from the "sou_bidbillcfm" entity.
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        if (bidBillIdObj != null) {
            // The parameter must be a numeric id, or Long.parseLong throws.
            long bidBillIdLong = Long.parseLong(bidBillIdObj.toString());
            //组装需要查询的字段
            String selects = "id,billno,name,bidstatus,billstatus,curr,bidamount,bidprofit,sumtaxamount,decidedate,"
                    + "entryentity.material,entryentity.entryid,entryentity.qty,entryentity.price,entryentity.taxprice,"
                    + "entryentity.unit,entryentity.winsupplier,entryentity.winprice,entryentity.wintaxprice,entryentity.winamount,"
                    + "entryentity.winoption,entryentity2.quotematerial,entryentity2.quotesupplier,entryentity2.quotedate,"
                    + "entryentity2.materialrowid,entryentity2.quoteprice,entryentity2.quotetaxprice,entryentity2.quoteamount,"
                    + "entryentity1.supamount,entryentity1.entrysupplier,entryentity.materialnametext";
            return BusinessDataServiceHelper.loadSingle("sou_bidbillcfm",
                    selects,
                    new QFilter[]{
                            new QFilter("id", "=", bidBillIdLong)});
        }
        return null;
    }

    @Override
    public void confirmBid() {
        IFormView view = getView();
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        //获取单据数据,DataChanged为true,未提交的也可加载出数据
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        // The full bill is loaded here, not the field subset, because setSouBidInfo writes fields
        // such as supentrystatus and decider that the bind query does not select.
        DynamicObject souBidInfo = BusinessDataServiceHelper.loadSingle(bidBillIdObj, "sou_bidbillcfm");
        //为false表示所有物料都未授标给供应商
        boolean hasAwarded = false;
        //物料对应的供应商授标方案
        Map<String, String> materialMap = new HashMap<>(entryentity.size());
        for (DynamicObject info : entryentity) {
            if (!StringUtils.equals(info.getString("awardobj"), "1")) {
                // One row with a supplier other than "1" is enough to allow confirmation.
                hasAwarded = true;
            }
            String supplierId = materialMap.get(info.getString("materialrowid"));
            // Only the first row for each materialrowid is kept, so a later row for the same
            // material line is ignored.
            if (supplierId == null) {
                // The stored value is the supplier id and award option joined by "-", with the
                // supplier always first.
                materialMap.put(info.getString("materialrowid"),
                        info.getString("awardobj")
                                + "-" + info.getString("awardoption"));
            }
        }
        if (!hasAwarded) {
            view.showMessage(ResManager.loadKDString("请选择一个供应商", "SouBidConfirmPlugin_0", "scm-sou-formplugin", new Object[0]));
            return;
        }
        // The bill is saved before the parent is told "isConfirmed" and the view closes.
        setSouBidInfo(souBidInfo, materialMap);
        //关闭当前界面
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("isConfirmed", true);
        view.returnDataToParent(returnData);
        view.close();
    }

    //设置寻源信息
    private void setSouBidInfo(DynamicObject souBidInfo, Map<String, String> materialMap) {
        //遍历投标单物料明细 将中标信息设置到其中
        DynamicObjectCollection materialEntry = souBidInfo.getDynamicObjectCollection("entryentity");
        //寻源总金额
        BigDecimal total = BigDecimal.ZERO;
        IPageCache pageCache = getPageCache();
        //中标供应商Set
        Set<String> winSupplierSet = new HashSet<>(1024);
        for (DynamicObject info : materialEntry) {
            // Bill entry ids match the materialrowid values set in createAwardRowInfo. Entries
            // with no result row are left unchanged.
            String awardobj = materialMap.get(info.getString("id"));
            if (awardobj != null) {
                String[] awardSplit = awardobj.split("-");
                // A line kept as "1", no award, gets no winner and adds nothing to the total.
                if (StringUtils.equals(awardSplit[0], "1")) {
                    continue;
                }
                info.set("winsupplier_id", awardSplit[0]);
                winSupplierSet.add(awardSplit[0]);
                // The winner is set even when no quote is cached for that supplier and line; only
                // the price fields and the total are then skipped.
                String quoteInfo = pageCache.get(awardSplit[0] + "-" + info.getString("id"));
                if (StringUtils.isBlank(quoteInfo)) {
                    continue;
                }
                String[] split = quoteInfo.split("-");
                if (split.length == 2) {
                    info.set("winprice", converToBigDecimal(split[0]));
                    BigDecimal taxprice = converToBigDecimal(split[1]);
                    info.set("wintaxprice", taxprice);
                    // The win amount is quantity times taxed price; a qty of 10 and a tax price of
                    // 2.5 give 25, and that 25 is added to total.
                    BigDecimal taxAmount = info.getBigDecimal("qty").multiply(taxprice);
                    info.set("winamount", taxAmount);
                    // The option is set only when the award value has two parts, the supplier and
                    // the option.
                    if (awardSplit.length == 2) {
                        info.set("winoption", awardSplit[1]);
                    }
                    total = total.add(taxAmount);
                }
            }
        }

        DynamicObjectCollection supQuoEntrys = souBidInfo.getDynamicObjectCollection("entryentity1");

        // Winners get WINTHEBID. Other suppliers found in getQuoSupIdSet get FAILTHEBID, and any
        // supplier in neither set keeps its current status.
        Set<String> quoSupIdSet = getQuoSupIdSet();
        for(DynamicObject supQuoEntry : supQuoEntrys){
            DynamicObject quoSup = supQuoEntry.getDynamicObject("entrysupplier");
            // Supplier entries without a supplier are skipped, the same rows the award combo
            // leaves out.
            if(null == quoSup){
                continue;
            }
            String quoSupId = quoSup.getPkValue().toString();
            if(winSupplierSet.contains(quoSupId)){
                supQuoEntry.set("supentrystatus", SupBidStatusEnum.WINTHEBID.getVal());
            }else if(quoSupIdSet.contains(quoSupId)){
                supQuoEntry.set("supentrystatus", SupBidStatusEnum.FAILTHEBID.getVal());
            }
        }

        //总寻源金额
        souBidInfo.set("bidamount", total);
        //总寻源利润
        souBidInfo.set("bidprofit", souBidInfo.getBigDecimal("sumtaxamount").subtract(total));

        //决标日期
        souBidInfo.set("decidedate", TimeServiceHelper.now());
        //投标状态
        souBidInfo.set("bidstatus", BidStatusEnum.CONFIRMED.getVal());
        //决定人
        souBidInfo.set("decider", RequestContext.get().getUserId());
        // The profit set just above is sumtaxamount minus the awarded total; 100 minus 25 gives
        // 75. The decide date, status and decider are also written before this single update.
        SaveServiceHelper.update(souBidInfo);
        //更新采购申请的请购状态
        DynamicObjectCollection entryentity = souBidInfo.getDynamicObjectCollection("entryentity");
        // Request status is updated from the bill's material entries only after the bill has been
        // saved.
        SouCommonUtil.updatePmStatus(entryentity);
    }
}
