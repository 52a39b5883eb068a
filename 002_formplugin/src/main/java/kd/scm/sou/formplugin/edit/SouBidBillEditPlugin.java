/*
 * Runs the edit form of a bid bill. It filters four basedata pickers, fills defaults on new bills,
 * recalculates entry amounts as fields change, and routes toolbar operations to follow-up pages.
 * Each field edit reaches propertyChanged, which passes it to the shared calculator, applies
 * field-specific rules, and then copies sumtaxamount into maxamount. Operations are checked in
 * beforeDoOperation and dispatched in afterDoOperation. The modal pages they open report back
 * through closedCallBack, which reloads the model by primary key before refreshing controls. The
 * page cache carries state between calls: copydone keeps the copy reset to one run per page, and
 * codeChangeTaxType with taxTypeOldValue lets a declined tax-type change restore the old value
 * without asking again.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.CalImportImpl;
import kd.scm.common.util.cal.ICal;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouContactChangeUtil;
import kd.scm.sou.common.SouPermUtil;

/**
 * 竞价发布 单据界面插件
 */
public class SouBidBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String BIDHALL = "bidhall"; // 进入竞价大厅
    private static final String SUPAUDIT = "supaudit"; // 资格审查
    private static final String BIDCASH = "bidcash"; // 收保证金
    private static final String BIDSTART = "bidstart"; // 开始竞价
    private static final String COPY = "copy"; // 复制
    /**
     * The three ...ACTIONID constants are callback ids. openDealPage and the bid hall pass them
     * when opening a page, and closedCallBack and confirmCallBack switch on them, so a page's id
     * and its switch case must stay equal.
     */
    private static final String BIDHALLACTIONID = "bidHallActionId"; // 竞价大厅返回操作id
    private static final String QUALIFYACTIONID = "qualifyActionId"; // 资格审查确认返回的操作id
    private static final String RECDEPOSITACTIONID = "recdepositActionId"; // 收保证金确认返回的操作id
    /**
     * Callback id of the confirmation shown when taxtype changes on a bill that has material rows;
     * confirmCallBack matches replies against it.
     */
    private static final String KEY_CHANGETAXTAPE = "key_changetaxtape"; // 切换计税类型
    private static final String MYTRACKDOWN = "mytrackdown"; // 下游追踪
    private static final String BIDALERTDATE = "bidalertdate"; // 报名确认
    /**
     * Static, so every instance of this plugin shares one calculator. It recalculates rows in
     * propertyChanged and re-sums quantities after entry rows are inserted or deleted.
     */
    private static ICal cal = new CalImpl();

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control registered here routes its F7 picker event to beforeF7Select. The control
        // keys must match the property names that method switches on, or the picker opens
        // unfiltered.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getControl("entrysupplier");
        supplier.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit unit = this.getControl("unit");
        unit.addBeforeF7SelectListener(this);
    }

    /**
     * 过滤字段数据
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only org, entrysupplier, material and unit are handled; any other property reaching this
        // listener opens its list with no extra filter.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        switch (name) {
            case "org":
                // The org list is cut down to the organisations the current user may view for this
                // bill's entity type, which is taken from the model rather than hard-coded.
                List<Long> permissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(this.getModel().getDataEntityType().getName());
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", permissionOrgs));
                break;
            case "entrysupplier":
                GroupStandardUtil.getSupplierGroupStandard(showParameter);
                // Passed to the supplier list page as a custom parameter alongside the group
                // standard settings applied on the previous line.
                showParameter.setCustomParam("setSupStatusShowAll", "true");
                break;
            case "material":
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "sou");
                break;
            case "unit":
                // Units are filtered per row, so the material must come from the row being picked;
                // with no material, the picker is cancelled and a tip is shown.
                int rowIdx = beforeF7SelectEvent.getRow();
                DynamicObject material = (DynamicObject) getModel().getValue("material", rowIdx);
                if (material == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息",
                            "SouBidBillEditPlugin_24", "scm-sou-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Object> ids = new ArrayList<>();
                // The id list starts with the material's base unit and grows with every unit
                // linked to it by conversion records.
                ids.add(material.getLong("baseunit_id"));
                // 查询当前物料的基准转换单位
                QFilter qFilter = new QFilter("srcmuid", "in", ids);
                // Matching the base unit as either source or target finds conversions in both
                // directions. For example, with base unit A and records A→B and C→A, both ends of
                // each record are added, so the list holds A, B and C; A may repeat, which the
                // "in" filter tolerates.
                qFilter.or("desmuid", "in", ids);
                QFilter[] filters1 = new QFilter[]{qFilter};
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_measureunitconv",
                        "srcmuid,desmuid,numerator, denominator, converttype", filters1);
                result.forEach((key, info) -> {
                    ids.add(info.getLong("srcmuid_id"));
                    ids.add(info.getLong("desmuid_id"));
                });
                // 查询当前物料的其他转换单位
                QFilter[] filters = new QFilter[]{new QFilter("materialid", "=", material.getPkValue())};
                String selectFields = "id,measureunitid.id";
                // Adds the units listed in the material's own multi-unit records, which may not
                // appear in any general conversion record.
                Map<Object, DynamicObject> multimeasureunits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", selectFields, filters);
                multimeasureunits.forEach((key, info) -> ids.add(info.getLong("measureunitid.id")));
                // 过滤
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                // One unit per row, so the list is opened in single-select mode.
                showParameter.setMultiSelect(false);
                break;
        }
    }

    /**
     * 刷新后，设置状态
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Binding loads stored values into the model; clearing the dirty flag keeps that load from
        // counting as user edits.
        getModel().setDataChanged(false);
        resetStatus();
        resetTaxType();
        // A page opened with iscopy=true gets the copy reset once. The copydone cache marker stops
        // later afterBindData calls on the same page, such as a refresh, from wiping data the user
        // entered after the copy.
        Boolean iscopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        String copyDone = getPageCache().get("copydone");
        if (null == copyDone && null != iscopy && iscopy) {
            initializeData();
            getPageCache().put("copydone", "1");
        }
        SouBidBillUtil.updateBidStatus();
        setExRateAndDate(); // 设置汇率日期&汇率表
    }

    /**
     * 新增时，默认当前业务人员
     *
     * @param eventobject
     */
    public void afterCreateNewData(EventObject eventobject) {
        // Clears the dirty flag before the business person and phone are filled in.
        this.getModel().setDataChanged(false);
        setBizPerson();
    }

    private void setExRateAndDate() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");

        // The exchange-rate table is looked up from the org only when the bill has an org and no
        // table yet, so a table chosen by hand is kept.
        if (org != null) {
            // 汇率表
            long bizOrg = org.getLong("id");
            DynamicObject exchtype = (DynamicObject) getModel().getValue("exchtype");
            if (null == exchtype) {
                Map<String, Long> map = ExchrateUtil.getCurrencyAndExRateTable(bizOrg);
                // With no currency and rate data for the org, the method returns here, and
                // ratedate is left as it was.
                if (map == null) {
                    return;
                }
                getModel().setValue("exchtype", map.get("exchangeRateTableID"));
            }
        }

        // 汇率日期
        Date createTime = (Date) getModel().getValue("createtime");
        // An unsaved bill has no createtime, so the rate date falls back to the server's current
        // time; a saved bill always uses its creation time.
        if (createTime == null) {
            createTime = TimeServiceHelper.now();
        }
        getModel().setValue("ratedate", createTime); // 设置汇率日期
    }

    /**
     * 默认当前业务人员
     */
    private void setBizPerson() {
        long currUserId = RequestContext.get().getCurrUserId(); // 当前用户id
        QFilter userFilter = new QFilter("user", "=", currUserId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Only enabled persons with status C bound to the current user are taken. Results are
        // sorted by id, so when several match, the one with the lowest id wins. With no match,
        // person and phone keep their values.
        DynamicObjectCollection personDyns = QueryServiceHelper.query("pur_bizperson", "id,user,group,phone",
                new QFilter[]{userFilter, enableFilter, statusFilter}, "id");

        if (personDyns != null && !personDyns.isEmpty()) {
            getModel().setValue("person", personDyns.get(0).getLong("id"));
            getModel().setValue("phone", personDyns.get(0).get("phone"));
        }
    }

    /**
     * 设置计税字段值
     */
    private void resetTaxType() {
        ComboEdit taxtypeControl = this.getView().getControl("taxtype");
        List<ComboItem> comboItems = this.getTaxTypeComboItems();
        // The combo items are rebuilt on every bind rather than kept from the metadata, because
        // the third option depends on configuration.
        taxtypeControl.setComboItems(comboItems);
    }

    /**
     *
     * 计税字段值
     */
    private List<ComboItem> getTaxTypeComboItems() {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem taxsExpriceIntax = this.createComboItem(TaxTypeEnum.TAXSEXPRICE_INTAX);
        ComboItem taxsExpriceExtax = this.createComboItem(TaxTypeEnum.TAXSEXPRICE_EXTAX);
        comboItems.add(taxsExpriceIntax);
        comboItems.add(taxsExpriceExtax);
        // Two tax types are always offered; the third is added only when ApiConfigUtil reports the
        // EAS configuration.
        if (ApiConfigUtil.hasEASConfig()) {
            ComboItem taxsInpriceIntax = this.createComboItem(TaxTypeEnum.TAXSINPRICE_INTAX);
            comboItems.add(taxsInpriceIntax);
        }
        return comboItems;
    }

    /**
     * 创建下拉选项
     */
    private ComboItem createComboItem(TaxTypeEnum taxType) {

        // The caption comes from the enum's name and the stored value from getVal, so saved
        // taxtype values must match the enum values.
        return new ComboItem(new LocaleString(taxType.getName()), taxType.getVal());
    }

    /**
     * 执行操作前的处理
     * operate 操作参数：save,bidhall等
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 调用超类
        super.beforeDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(operate)) { // 保存
            // Creator and creation time are filled only when empty, so saving again keeps the
            // original values.
            if (null == getModel().getValue("creator")) {
                getModel().setValue("creator_id", RequestContext.get().getUserId()); // 创建人
            }
            if (null == getModel().getValue("createtime")) {
                getModel().setValue("createtime", new Date()); // 创建时间
            }
        } else if (BIDHALL.equals(operate)) {// 进入竞价大厅
            // The bid hall check reads billstatus from the database, not from the form, so only an
            // audited stored bill may enter. A bill with no stored row skips the check.
            long pkId = (long) this.getModel().getValue("id");
            DynamicObject storedBill = QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus", new QFilter[]{new QFilter("id", "=", pkId)});
            if (storedBill != null) {
                if (!BillStatusEnum.AUDIT.getVal().equals(storedBill.getString("billstatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("审核状态的竞价发布单才能进入竞价大厅",
                            "SouBidBillEditPlugin_23", "scm-sou-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    /**
     * 执行操作后的处理
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The copy reset runs here unless the copy failed, and runs again in the success branch
        // below.
        if (COPY.equals(operateKey) && (afterDoOperationEventArgs.getOperationResult() == null || afterDoOperationEventArgs.getOperationResult().isSuccess())) {
            initializeData();
        }
        // The operation branches below run only on a success result; a null result reaches only
        // the copy reset above and the entry re-sum below.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case BIDSTART:
                case "audit":
                    // The tab key is the lower-cased bidstatus plus "tab", so a bidstatus of G
                    // selects gtab; an empty status selects the plain "tab".
                    BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab");
                    break;
                case "unaudit":
                    // After unaudit, the plain "tab" page is shown whatever the bid status is.
                    BillFormUtil.activeTab(getView(), "status_tabap", "tab");
                    break;
                case BIDALERTDATE:
                    bidAlertDate();
                    break;
                case SUPAUDIT:
                    supAudit();
                    break;
                case BIDCASH:
                    recDeposit();
                    break;
                case BIDHALL:
                    // The bill is reloaded before the hall opens, so the hall receives the stored
                    // entity with its current bid status.
                    refreshModelAndView();
                    SouBidBillUtil.openBidHall("sou_bidbill", this.getView(), getModel().getDataEntity(), new CloseCallBack(this, BIDHALLACTIONID)); // 打开竞价大厅
                    break;
                case MYTRACKDOWN:
                    trackDown();
                    break;
                case COPY:
                    initializeData();
                    break;
                case "save":
                    // After a save, the model cache is refreshed and the fs_otherinfo panel is
                    // redrawn, so values set on the server appear on the form.
                    this.getModel().updateCache();
                    this.getView().updateView("fs_otherinfo");
                    break;
                default:
                    break;
            }
        }
        // Runs whether or not the entry operation succeeded, so the quantity totals are
        // recalculated after every row insert or delete attempt.
        switch (operateKey) {
            case "deleteentry":
            case "insertentry":
                cal.calSumQty(this.getModel(), "materialentry");
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        switch (opKey) {
            case "submit":
                // Submit via the toolbar refreshes the model cache and the fs_otherinfo panel, in
                // the same way as a successful save.
                this.getModel().updateCache();
                this.getView().updateView("fs_otherinfo");
                break;
            default:
                break;
        }
    }

    /**
     * 报名确认
     */
    protected void bidAlertDate() {
        // The callback id "bidAlertDate" has no case in closedCallBack, so closing that page only
        // gets the common reload, refresh and tab activation there.
        SouBidBillUtil.bidAlertDate(this.getView(), this.getModel().getDataEntity(), new CloseCallBack(this, "bidAlertDate"));
    }

    /**
     * 获取当前状态页签方法
     *
     * @return
     */
    protected String getStatusTabVal() {

        DynamicObject bidBill = this.getModel().getDataEntity();
        String bidStatus = bidBill.getString("bidstatus");
        // Returning an empty string lets callers append "tab" and land on the plain "tab" page
        // when no status is set.
        if (bidStatus == null) {
            return "";
        }

        return bidStatus.toLowerCase();
    }

    /**
     * 复制initializeData
     */
    private void initializeData() {

        // Clears everything a copy must not inherit from the source bid: supplier and quote
        // entries, running totals, the leading supplier, pause and timing fields, approval and
        // termination fields, and the winning prices on each row.
        IDataModel dataModel = this.getModel();
        // 供应商信息
        dataModel.deleteEntryData("supquoentry");
        // 报价信息
        dataModel.deleteEntryData("quoentry");
        // 报名数量
        dataModel.setValue("enrollnum", null);
        // 出价总次数
        dataModel.setValue("bidnum", null);
        // 竞价总金额
        dataModel.setValue("bidamount", null);
        // 竞价总盈利
        dataModel.setValue("bidprofit", null);
        // 当前领先供应商
        dataModel.setValue("supplier", null);

        // 某一轮段暂停，总暂停时间（单位：秒）
        dataModel.setValue("pausetime", null);
        // 距离该轮结束的时间（单位：秒）
        dataModel.setValue("bidrestoftime", null);

        // 批量处理时该段暂停结束时间
        dataModel.setValue("pausestarttime", null);
        // 批量处理时该段暂停时已竞价格
        dataModel.setValue("pauseamt", null);
        // 竞价核批人
        dataModel.setValue("audit", null);
        // 竞价终止人
        dataModel.setValue("terminate", null);
        // 滚动的通知信息
        dataModel.setValue("pushnotice", 0);
        // The two notice fields are set to 0 rather than null, unlike the other reset fields.
        dataModel.setValue("pushresult", 0);

        // 物料分录
        int rowCount = dataModel.getEntryRowCount("materialentry");
        // Winning prices are cleared row by row, because setValue with a row index touches one
        // entry row at a time.
        for (int i = 0; i < rowCount; i++) {
            // 中标单价
            dataModel.setValue("winprice", null, i);
            // 中标含税单价
            dataModel.setValue("wintaxprice", null, i);
        }

        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // Only forms whose entity defines businesstype get the field enabled, so the same code
        // works on forms that lack it.
        if (properties.containsKey("businesstype")) {
            this.getView().setEnable(Boolean.TRUE, "businesstype");
        }
    }

    /**
     * 打开详情页面
     *
     * @param pageKey  显示的动态页面id
     * @param actionId 动态页面关闭后，返回到当前页面，所需要做的action
     */
    private void openDealPage(String pageKey, String actionId) {
        // The follow-up page receives the bill's primary key as bidBillId, opens modally, and
        // reports back through closedCallBack under the given action id.
        Map<String, Object> paramMap = new HashMap<>(1);
        paramMap.put("bidBillId", this.getModel().getDataEntity().getPkValue()); // 单据ID
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), ShowType.Modal);
        this.getView().showForm(formParam);
        // The status tab is reactivated right after the modal is shown, using the bid status as it
        // is now.
        BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab"); // 激活tab
    }

    /**
     * 资格审查
     */
    private void supAudit() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // The bid status read here is used unchanged by the checktype "2" check; only checktype
        // "1" rereads it after a refresh.
        Object bidStatus = model.getValue("bidstatus");
        Object checkType = model.getValue("checktype");
        DynamicObjectCollection col = model.getEntryEntity("supquoentry");
        // The checks run in a fixed order, and the first failure shows a tip and stops: checktype
        // "3" has no review, then status rules for types "1" and "2", then supplier rows.
        if (checkType != null && "3".equals(checkType)) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("资格免审，无须审查",
                    "SouBidBillEditPlugin_5", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        if ("1".equals(checkType)) {
            // For checktype "1", the form is refreshed and bidstatus is read again, so the
            // deadline check uses the stored status rather than a possibly stale form value.
            this.getView().invokeOperation("refresh");
            bidStatus = model.getValue("bidstatus");
            if (!BidStatusEnum.DEADLINE.getVal().equals(bidStatus)) {
                view.showTipNotification(new LocaleString(ResManager.loadKDString("不是报名截止的竞价单不允许资审",
                        "SouBidBillEditPlugin_7", "scm-sou-formplugin", new Object[0])).toString());
                return;
            }
        }
        if ("2".equals(checkType)) {
            // For checktype "2", the status must be BIDDING or EVALUATING; any other checktype
            // value skips both status checks.
            if (!BidStatusEnum.BIDDING.getVal().equals(bidStatus) && !BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
                view.showTipNotification(new LocaleString(ResManager.loadKDString("资格后审只能在竞价中或评标中进行",
                        "SouBidBillEditPlugin_8", "scm-sou-formplugin", new Object[0])).toString());
                return;
            }
        }
        if (col.size() == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("无供应商报名，不允许资审",
                    "SouBidBillEditPlugin_9", "scm-sou-formplugin", new Object[0])).toString());
            return;
        } else {
            // At least one supplier row must be in the BEEXAMINING state. For example, three rows
            // all in other states give count 0, and the review page is not opened.
            int count = 0;
            for (DynamicObject supplierRow : col) {
                String supentrystatus = supplierRow.getString("supentrystatus");
                if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)) {
                    count++;
                }
            }
            if (count == 0) {
                view.showTipNotification(ResManager.loadKDString("没有可资审的供应商，请检查参与供应商是否为待资审状态。",
                        "SouBidBillEditPlugin_21", "scm-sou-formplugin", new Object[0]));
                return;
            }
        }
        openDealPage("sou_qualify", QUALIFYACTIONID);

    }

    /**
     * 收保证金
     */
    private void recDeposit() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Supplier rows are read from the full data entity, which includes the entry rows.
        DynamicObjectCollection col = model.getDataEntity(true).getDynamicObjectCollection("supquoentry");
        if (col.size() == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("请在供应商报名以后再收保证金",
                    "SouBidBillEditPlugin_10", "scm-sou-formplugin", new Object[0])).toString());
            return;
        } else {
            Object bidStatus = model.getValue("bidstatus");
            // Deposits can be taken only while the bid is in ENROLMENT, DEADLINE or BEENEXAMINED
            // status.
            if (!bidStatus.equals(BidStatusEnum.ENROLMENT.getVal()) && !bidStatus.equals(BidStatusEnum.DEADLINE.getVal()) && !bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal())) {
                view.showTipNotification(new LocaleString(ResManager.loadKDString("不是报名中，报名截止和已资审的竞价单不允许收保证金",
                        "SouBidBillEditPlugin_11", "scm-sou-formplugin", new Object[0])).toString());
                return;
            }
            BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(model.getValue("cashdeposit"));
            // compareTo ignores scale, so a deposit of 0.00 also counts as zero and stops the
            // collection.
            if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
                view.showTipNotification(new LocaleString(ResManager.loadKDString("保证金为零，无须收保证金",
                        "SouBidBillEditPlugin_12", "scm-sou-formplugin", new Object[0])).toString());
                return;
            } else {
                // At least one supplier row must be in BEENEXAMINED status before the deposit page
                // opens.
                int count = 0;
                for (DynamicObject dyna : col) {
                    String supentrystatus = dyna.getString("supentrystatus");
                    if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                        count++;
                    }
                }
                if (count == 0) {
                    view.showTipNotification(new LocaleString(ResManager.loadKDString("供应商当前状态不是资审通过，无法收保证金",
                            "SouBidBillEditPlugin_14", "scm-sou-formplugin", new Object[0])).toString());
                    return;
                }
            }
        }
        openDealPage("sou_rcvdeposit", RECDEPOSITACTIONID);

    }

    /**
     * 删除行之前事件
     *
     * @param e 行删除事件参数
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        // Only material entry rows affect the header total; deletes in other entries, or with no
        // row indexes, are ignored.
        if (rowIndexs == null || rowIndexs.length <= 0 || !"materialentry".equals(entryName)) {
            return;
        }
        IDataModel model = this.getModel();
        BigDecimal deleteAllAmount = BigDecimal.ZERO;
        // The tax-inclusive amounts are summed before the rows are removed, while their values can
        // still be read. For example, deleting rows of 100 and 50 from a total of 300 leaves
        // sumtaxamount at 150.
        for (int rownIndex : rowIndexs) {
            deleteAllAmount = deleteAllAmount.add((BigDecimal) model.getValue("taxamount", rownIndex));
        }
        BigDecimal totalAllAmount = (BigDecimal) model.getValue("sumtaxamount");
        totalAllAmount = totalAllAmount.subtract(deleteAllAmount);
        model.setValue("sumtaxamount", totalAllAmount);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // One property event can carry several changes, such as a paste over rows; each change is
        // handled in turn with its own row index.
        String propertyName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = dataModel.getEntryCurrentRowIndex("materialentry");
            // When a change lands on a material row other than the entry's current row, that row
            // is selected in the grid. Changes with a negative row index skip this.
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {// 选择到正在编辑的row
                EntryGrid grid = this.getControl("materialentry");
                grid.selectRows(rowIndex, true);
            }

            Object value = dataModel.getValue(propertyName, rowIndex);
            if (value != null && dataModel.getValue("amount") != null) {
                // A new tax larger than a positive amount is rejected: with amount 100, changing
                // tax from 13 to 150 puts 13 back. The return then skips the calculator, the later
                // cases and the maxamount copy for the rest of the changes. A first entry with no
                // old value is not checked.
                if ("tax".equals(propertyName) && changeData.getOldValue() != null) {
                    BigDecimal amonut = (BigDecimal) dataModel.getValue("amount");
                    BigDecimal tax = new BigDecimal(changeData.getNewValue().toString());
                    if (tax.compareTo(amonut) > 0 && amonut.compareTo(BigDecimal.ZERO) > 0) {
                        dataModel.setValue("tax", changeData.getOldValue(), rowIndex);
                        return;
                    }
                }
            }
            // The calculator runs for every changed property before the field cases, so those
            // cases see values already recalculated.
            cal.proChanged(dataModel, "materialentry", propertyName);
            switch (propertyName) {
                case "supcontacter":
                    if (!(value instanceof DynamicObject)) {
                        break;
                    }
                    SouContactChangeUtil.ContactChange(dataModel, (DynamicObject) value);
                    break;
                case "biztype":
                    // Setting biztype to "1" clears all supplier rows; other values leave them as
                    // they are.
                    if (value == null || !"1".equals(value.toString())) {
                        break;
                    }
                    dataModel.deleteEntryData("supquoentry");
                    break;
                case "unit":
                    if (!(value instanceof DynamicObject)) {
                        break;
                    }
                    DynamicObject dyn = (DynamicObject) value;
                    int scale = dyn.getInt("precision");
                    BigDecimal qty = (BigDecimal) dataModel.getValue("qty");
                    // Rounding is HALF_UP. For example, a unit precision
                    // of 2 turns 3.456 into 3.46. The quantity must be non-null here, or setScale
                    // throws.
                    dataModel.setValue("qty", qty.setScale(scale, RoundingMode.HALF_UP), rowIndex);
                    break;
                case "taxtype":
                    // A "1" flag means this change is confirmCallBack putting back the old tax
                    // type. The flag is reset and no new confirmation is shown, which would
                    // otherwise repeat after each "No".
                    String codeChangeTaxType = this.getPageCache().get("codeChangeTaxType");
                    if ("1".equals(codeChangeTaxType)) {
                        this.getPageCache().put("codeChangeTaxType", "0");
                        break;
                    }
                    String oldValue = String.valueOf(changeData.getOldValue());
                    String newValue = String.valueOf(changeData.getNewValue());
                    // The old value is cached before the equality check, so confirmCallBack can
                    // restore it; a null old value is stored as the text "null".
                    this.getPageCache().put("taxTypeOldValue", oldValue);
                    if (StringUtils.equals(oldValue, newValue)) {
                        return;
                    }
                    DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("materialentry");
                    // With no material rows there are no prices to clear, so the tax type changes
                    // without asking.
                    if (null == entryDyoCol || entryDyoCol.size() <= 0) {
                        break;
                    }
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_CHANGETAXTAPE, this);
                    String confirmTip = ResManager.loadKDString("切换计税类型会清空当前分录价格，是否继续？",
                            "SouBidBillEditPlugin_15", "scm-sou-formplugin", new Object[0]);
                    // The confirmation is asynchronous: this change stays in place, and the reply
                    // is handled in confirmCallBack.
                    this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                    break;
                case "material":
                    if (!(value instanceof DynamicObject)) {
                        break;
                    }
                    MaterialUtil.materialChanged(dataModel, propertyName, (DynamicObject) value, "materialentry", rowIndex);
                    break;
                case "person":
                    DynamicObject[] bizPersons;
                    if (value instanceof DynamicObject) {
                        String number = ((DynamicObject) value).get("number").toString();
                        // The person is looked up again by number, and the phone is taken from the
                        // first record's user.phone.
                        bizPersons = getPersonInfo(number);
                        dataModel.setValue("phone", bizPersons[0].get("user.phone"));
                    }
                    // Clearing the person also clears the phone, so no phone number is left
                    // without a person.
                    if (value == null) {
                        dataModel.setValue("phone", null);
                    }
                    break;
                case "reducepct":
                case "reducetype":
                    // Both fields are reread whichever one changed, so switching the type to A
                    // also checks a percentage entered earlier. Under type A, 120 and 100 are both
                    // reset to zero with different tips, while 99.5 is kept.
                    Object reducetype = dataModel.getValue("reducetype");
                    Object reducepct = dataModel.getValue("reducepct");
                    if ("A".equals(reducetype)) {
                        BigDecimal reducepct1 = (BigDecimal) reducepct;
                        BigDecimal hundred = BigDecimal.valueOf(100);
                        if (reducepct1.compareTo(hundred) > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("降价方式为按比例时，降价幅度不能超过100",
                                    "SouBidBillEditPlugin_16", "scm-sou-formplugin", new Object[0]));
                            dataModel.setValue("reducepct", BigDecimal.ZERO);
                        } else if (reducepct1.compareTo(hundred) == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("降价方式为按比例时，降价幅度不能等于100",
                                    "SouBidBillEditPlugin_17", "scm-sou-formplugin", new Object[0]));
                            dataModel.setValue("reducepct", BigDecimal.ZERO);
                        }
                    }
                    break;
                case "entrysupplier":
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("supquoentry");
                    DynamicObject newSupplier = (DynamicObject) changeData.getNewValue();
                    // Clearing a supplier cell returns at once, skipping the maxamount copy for
                    // this change.
                    if (null == newSupplier) {
                        return;
                    }
                    DynamicObject entrySupplier = null;
                    int count = 0;
                    // Rows with no supplier are skipped while counting matches by primary key.
                    if (col == null || col.size() <= 0) {
                        break;
                    }
                    for (DynamicObject supplier : col) {
                        entrySupplier = supplier.getDynamicObject("entrysupplier");
                        if (entrySupplier == null) {
                            continue;
                        }
                        if (entrySupplier.getPkValue().equals(newSupplier.getPkValue())) {
                            count++;
                            // The row just edited already holds newSupplier, so the first match is that
                            // row itself. A second match means another row has the same supplier,
                            // and the edited row is then cleared.
                            if (count == 2) {
                                this.getView().showConfirm(ResManager.loadKDString("不允许有相同的供应商录入", "SouBidBillEditPlugin_18", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OK);
                                this.getModel().setValue("entrysupplier", null, rowIndex);
                                this.getModel().beginInit();
                                this.getModel().endInit();
                                break;
                            }
                        }
                    }
                    break;
                default:
            }
            // Runs after each change that gets this far, so maxamount always follows the total the
            // calculator just produced.
            dataModel.setValue("maxamount", dataModel.getValue("sumtaxamount"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(KEY_CHANGETAXTAPE, messageBoxClosedEvent.getCallBackId())) {
            // "Yes" clears all entry prices under the new tax type. "No" sets the
            // codeChangeTaxType flag first, because the setValue that follows fires
            // propertyChanged again, and the flag makes that call skip the confirmation.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 清空价格
                clearEntryPrice();
            } else {
                // 不切换计税类型
                this.getPageCache().put("codeChangeTaxType", "1");
                IDataModel model = this.getModel();
                model.setValue("taxtype", this.getPageCache().get("taxTypeOldValue"));
                this.getView().updateView("taxtype");
            }
        }
        // A message box using the qualification action id redraws the whole view.
        if (StringUtils.equals(QUALIFYACTIONID, messageBoxClosedEvent.getCallBackId())) {
            this.getView().updateView();
        }
    }

    /**
     * 切换计税类型，清空分录价格
     */
    private void clearEntryPrice() {
        // Prices are written straight into the entry rows instead of through setValue, so no
        // propertyChanged or calculator run fires for each field; the updateView call afterwards
        // is what shows the zeros.
        DynamicObjectCollection dyoCol = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("materialentry");
        dyoCol.forEach(dyo -> {
            dyo.set("price", BigDecimal.ZERO);// 单价
            dyo.set("taxprice", BigDecimal.ZERO);// 含税单价
            dyo.set("amount", BigDecimal.ZERO);// 金额
            dyo.set("dctamount", BigDecimal.ZERO);
            dyo.set("tax", BigDecimal.ZERO);// 税额
            dyo.set("taxamount", BigDecimal.ZERO);// 价税合计
        });
        this.getView().updateView();
    }

    /**
     * 根据业务员编码查询业务员信息
     *
     * @param number 业务员编码
     */
    private DynamicObject[] getPersonInfo(String number) {
        String selectFields = "user.phone";
        Map<String, Map<String, Object>> paramMap = new HashMap<>(1);
        Map<String, Object> numberMap = new HashMap<>(1);
        // The filter map has the shape field → operator → value, here number "in" one number,
        // which can return more than one person record.
        numberMap.put("in", number);
        paramMap.put("number", numberMap);
        return ORMUtil.load("pur_bizperson", selectFields, paramMap);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        IFormView view = this.getView();
        String actionId = closedCallBackEvent.getActionId();
        BillModel model = (BillModel) this.getModel();
        // 刷新数据后直接更改model的内容，防止查找状态的时候页面已经更新但model未更新导致的误差
        model.load(model.getPKValue());
        switch (actionId) {
            case BIDHALLACTIONID:
                // Returning from the bid hall redraws the header fields the hall can change:
                // status, running totals, leading supplier, timing and pause fields, and approval
                // and termination.
                view.updateView("bidstatus");
                view.updateView("bidamount");
                view.updateView("bidnum");
                view.updateView("bidprofit");
                view.updateView("supplier");
                view.updateView("pausetime");
                view.updateView("bidrestoftime");
                view.updateView("pausestarttime");
                view.updateView("pauseamt");
                view.updateView("audit");
                view.updateView("terminate");
                break;
            case RECDEPOSITACTIONID:
                // Deposit collection and qualification review both change supplier rows; the
                // review also changes the bid status, so its tab is reactivated.
                view.updateView("supquoentry");
                break;
            case QUALIFYACTIONID:
                view.updateView("supquoentry");
                view.updateView("bidstatus");
                BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab"); // 激活tab
                break;
            default:
                break;
        }
        // A refresh always follows and the status tab is activated again. Clearing the dirty flag
        // last keeps the reloaded values from counting as unsaved edits.
        this.getView().invokeOperation("refresh");
        BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab"); // 激活tab
        model.setDataChanged(false);
    }

    /**
     * 根据状态设置tab页
     */
    private void resetStatus() {
        // 根据竞价状态显示页签
        DynamicObject bidBill = this.getModel().getDataEntity();
        if (bidBill == null) {
            return;
        }
        String bidStatus = bidBill.getString("bidstatus");
        if (bidStatus == null) {
            // A bill with no bid status shows the plain "tab" page.
            BillFormUtil.activeTab(getView(), "status_tabap", "tab");
            return;
        }
        if (bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
            // While the bid is in BIDDING status, the gtab and htab pages are hidden before the
            // status tab is activated.
            this.getView().getControl("status_tabap").getView().setVisible(Boolean.FALSE, "gtab");
            this.getView().getControl("status_tabap").getView().setVisible(Boolean.FALSE, "htab");
        }

        BillFormUtil.activeTab(getView(), "status_tabap", bidStatus.toLowerCase() + "tab"); // 激活tab
    }

    /**
     * 复制后，清空tab页
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        Tab statusTab = this.getView().getControl("status_tabap");
        // The status tab control is checked for null before use, so forms without it still copy.
        if (statusTab != null) {

            statusTab.activeTab("null");
        }
    }

    private void trackDown() {
        long pkId = (long) this.getModel().getValue("id");
        List<String> errMsgList = new ArrayList<>();
        List<String> noPermBill = new ArrayList<>();
        // 校验是否有查询[竞价定标]的权限
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbill", "sou_bidbillcfm")) {
            noPermBill.add("sou_bidbillcfm");
            errMsgList.add(ResManager.loadKDString("您没有[竞价定标]的[查询]操作的功能权限",
                    "SouBidBillEditPlugin_20", "scm-sou-formplugin", new Object[0]));
        }
        // 校验是否有查询[公告管理]的权限
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbill", "sou_notice")) {
            noPermBill.add("sou_notice");
            errMsgList.add(ResManager.loadKDString("您没有[公告管理]的[查询]操作的功能权限",
                    "SouBidBillEditPlugin_19", "scm-sou-formplugin", new Object[0]));
        }
        DynamicObject storedBill = QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus", new QFilter[]{new QFilter("id", "=", pkId)});
        // Only an audited stored bill has later steps; any other stored status stops here with an
        // error, even when permissions passed.
        if (storedBill != null && !BillStatusEnum.AUDIT.getVal().equals(storedBill.getString("billstatus"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前竞价项目不是审核状态，无下游环节",
                    "SouBidBillEditPlugin_22", "scm-sou-formplugin", new Object[0]));
            return;
        }
        // The permission messages are joined with a full-width comma into one string, used either
        // as the error text or as the permMsg parameter.
        String errMsg = String.join("，", errMsgList);
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // The map holds target form keys with sets of bill ids; entries the user may not view are
        // removed next.
        Map<String, HashSet<Long>> result = getTrackDownBill(pkValue);
        //过滤没权限的业务单据
        result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
        // 没下游环节，或只有不能查询的下游环节
        if (!noPermBill.isEmpty() && result.isEmpty()) {
            // 权限校验不通过，弹出提示框
            this.getView().showErrorNotification(errMsg);
            return;
        }
        // When one check failed but other results remain, the page still opens and gets the
        // permission text through permMsg; for example, a user who may not view notices still sees
        // the bid confirmation entry.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("param", result);
        if (!errMsgList.isEmpty()) {
            customParams.put("permMsg", errMsg);
        }
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
        this.getView().showForm(formParam);
    }

    /**
     * 获取下游环节
     *
     * @param pk 单据id
     * @return
     */
    private Map<String, HashSet<Long>> getTrackDownBill(long pk) {
        Map<String, HashSet<Long>> resultMap = new HashMap<>();
        HashSet<Long> bidBillCfmSet = new HashSet<>();
        bidBillCfmSet.add(pk);
        // The confirmation entry holds this bill's own id and is always present, without a lookup
        // through the tracker.
        resultMap.put("sou_bidbillcfm", bidBillCfmSet);
        // Notice ids come from the BOTP tracker; with a null or empty result, only the
        // confirmation entry is returned.
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", new Long[]{pk});
        if (noticeResult == null || noticeResult.isEmpty()) {
            return resultMap;
        }
        // The sou_notice value is stored as returned by get, so it is null when the tracker found
        // other target types but no notices.
        resultMap.put("sou_notice", noticeResult.get("sou_notice"));
        return resultMap;
    }

    private void refreshModelAndView() {
        BillModel model = (BillModel) this.getModel();
        IFormView view = this.getView();
        // 刷新数据后直接更改model的内容，防止查找状态的时候页面已经更新但model未更新导致的误差
        model.load(model.getPKValue());
        view.updateView("bidstatus");

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Imports on forms without a material entry do nothing here.
        if (properties.containsKey("materialentry")) {
            CalImportImpl calImport = new CalImportImpl();
            DynamicObjectCollection billentrys = (DynamicObjectCollection) getModel().getValue("materialentry");
            DynamicObject unitDyn = null;
            for (int i = 0; i < billentrys.size(); i++) {
                unitDyn = billentrys.get(i).getDynamicObject("unit");
                // A row imported with no unit takes one derived from its material, but only when
                // both the header org and the row's material are set.
                if (unitDyn == null && null != getModel().getDataEntity().getDynamicObject("org") && null != billentrys.get(i).getDynamicObject("material")) {
                    MaterialUtil.materialChanged(getModel(), "unit", billentrys.get(i).getDynamicObject("material"), "unit", i);
                }
                // The current row is moved to i before each calculator call, and those calls
                // receive only the entry name.
                getModel().setEntryCurrentRowIndex("materialentry", i);
                calImport.calByEntryQtyChange(getModel(), "materialentry");
                // With taxtype "2", amounts are derived from the price; any other value derives
                // them from the tax-inclusive price.
                if ("2".equals(getModel().getValue("taxtype"))) {
                    calImport.calByEntryPriceChange(getModel(), "materialentry");
                } else {
                    calImport.calByEntryTaxPriceChange(getModel(), "materialentry");
                }
            }
            // Header totals are summed once, after every row has been recalculated, rather than
            // once per row.
            calImport.calSumAtLast(getModel(), "materialentry");
        }

    }
}
