/*
 * Drives the inquiry bill edit page. When a bill is created or bound it fills in defaults: base
 * currency, exchange-rate table, rate date and purchasing person. It also narrows the F7 pickers
 * and switches field enablement, visibility and combo options to match the bill's data. After an
 * operation succeeds, afterDoOperation checks the bill and opens a modal or tab form: change end
 * date, next quote round, compare tool, terminate, downstream tracking or add suppliers. Each form
 * gets a CloseCallBack action id, and closedCallBack answers it by reloading the bill from the
 * database and refreshing the view. Shared state lives in the model, the page cache flag
 * "copydone" and the "iscopy" custom parameter of the form.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.sou.common.SouContactChangeUtil;
import kd.scm.sou.common.SouInquiryUtil;
import kd.scm.sou.common.SouPermUtil;

/**
 * @descrpt:询价编辑页面
 **/
public class SouInquiryEdit extends SouCoreBillEditPlugin implements BeforeF7SelectListener {

    /**
     * Written to by initCurrency, which logs the default currency map, and by the round sort in
     * beforeBindData, which logs numbers that cannot be parsed.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * compareTool passes this id to the confirm box, and confirmCallBack matches on the same id,
     * so both sides must use this one constant.
     */
    private static final String CONFIRMCOMPARE_ACTIONID = "confirmCompareActionId";

    /**
     * 获取多轮报价最大轮次，最多做20轮
     *
     * @return
     */
    protected String getMaxTurns() {
        // Kept as a string because turnsQuote compares it textually with the "turns" field. The
        // round is blocked only when turns is exactly "20". The method is protected, so a subclass
        // can override it to change the limit.
        return "20";
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // 注册响应列表数据前F7事件
        super.registerListener(e);
        // 注册listener
        BasedataEdit org = this.getControl("org");
        // All three pickers call back into beforeF7Select, which branches on the property name.
        org.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The cast expects each of these pickers to open a list form, since list filters are added
        // below.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        switch (name){
            case "supplier":
                GroupStandardUtil.getSupplierGroupStandard(showParameter);//同个集团下数据过滤
                showParameter.setCustomParam("setSupStatusShowAll", "true");
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Gathers the suppliers already on the supplier entry so that the picker hides
                // them. Rows with no supplier are skipped.
                DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");// 分录
                List<Long> existingSupplierIds = new ArrayList<>();
                for(DynamicObject row : col){
                    DynamicObject supplier = row.getDynamicObject("supplier");
                    if(supplier != null){
                        existingSupplierIds.add(supplier.getLong("id"));
                    }
                }
                // The filter is added only when at least one supplier exists. For example, rows
                // holding suppliers 101 and 205 give id not in [101, 205].
                if (!existingSupplierIds.isEmpty()){
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", existingSupplierIds));
                }
                break;
            case "org":
                // Limits the org picker to orgs on which the user has purchase view permission for
                // this entity type. The "in" filter is added even when that list is empty.
                List<Long> permissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(this.getModel().getDataEntityType().getName());
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", permissionOrgs));
                break;
            case "material":
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "sou");//同个集团下数据过滤
                break;
                default:
                    break;
        }


    }


    @Override
    public void afterCreateNewData(EventObject eventobject) {
        // Defaults are filled only when the new bill already carries an org. Without one,
        // currency, rate date and person all stay empty.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            initCurrency(org.getLong("id"));// 默认本位币、汇率表
            // 设置汇率
            setExChangeRate();
            //设置采购专员
            setBizPerson();
        }
    }

    /**
     * 设置采购专员默认值
     */
    private void setBizPerson() {
        long currUserId = RequestContext.get().getCurrUserId();
        // Only enabled purchasing-person records with status "C" that belong to the current user
        // match. They are ordered by id.
        QFilter userFilter = new QFilter("user", "=", currUserId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObjectCollection personDyns = QueryServiceHelper.query("pur_bizperson", "id,user,group,phone", new QFilter[] {userFilter, enableFilter, statusFilter}, "id");
        // With several matches the first one, which has the lowest id, supplies both person and
        // phone. With none, both fields stay untouched.
        if (personDyns != null && !personDyns.isEmpty()) {
            this.getModel().setValue("person", (personDyns.get(0)).getLong("id"));
            this.getModel().setValue("phone", (personDyns.get(0)).get("phone"));
        }
    }


    /**
     * Fills loccurr and exchtype only where they are still empty, so values that are already set
     * are never overwritten. Callers pass org.getLong("id"), which autoboxes a primitive, so the
     * argument is not null.
     */
    public void initCurrency(Long bizOrg) {

        // 业务单元为空不参照本位币和汇率表
        if (bizOrg.longValue() == 0L) {
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject locCurrency = (DynamicObject) model.getValue("loccurr");
        DynamicObject exchtype = (DynamicObject) model.getValue("exchtype");
        Map<String, Long> map = null;

        // The currency lookup runs only when at least one of the two fields is missing. Its map
        // supplies baseCurrencyID and exchangeRateTableID.
        if (null == locCurrency || null == exchtype) {
            map = ExchrateUtil.getCurrencyAndExRateTable(bizOrg);
            // 返回本位币为空——》请去核算方案里设置本位币
            log.info("@@默认本位币和汇率表map：" + map);
            // A null map means the org gave no currency setup, and both fields are left as they
            // are.
            if (map == null) {
                return;
            }
            if (null == locCurrency) {
                model.setValue("loccurr", map.get("baseCurrencyID"));
            }
            if (null == exchtype) {
                model.setValue("exchtype", map.get("exchangeRateTableID"));
            }

        }

    }

    /**
     * 设置汇率
     */
    public void setExChangeRate() {
        // The rate date follows the bill's creation time, or the current server time if createtime
        // is empty. The same method runs when curr or exchtype changes, which moves ratedate back
        // to createtime.
        Date createTime = (Date) this.getModel().getValue("createtime");
        if (createTime == null) {
            createTime = TimeServiceHelper.now();
        }
        this.getModel().setValue("ratedate", createTime);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind, so the tax-type options always follow the current EAS configuration
        // rather than static metadata.
        resetTaxType();
        IDataModel model = this.getModel();
        Object billStatus = model.getValue("billstatus");
        // 新建状态情况下
        // 新建状态，参照默认本位币
        if ("ADDNEW".equals(this.getView().getFormShowParameter().getStatus().name())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                initCurrency(org.getLong("id"));// 默认本位币、汇率表
            }
        }

        // 复制上一轮拷贝单据后，询价轮次应该清空
        Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        String copyDone = this.getPageCache().get("copydone");// 为1说明拷贝时间已经处理完毕了
        if (null == copyDone && null != iscopy && iscopy) {
            clearData();
            this.getPageCache().put("copydone", "1");
        }
        // Only bills with billstatus "A" get their rate date reset here, in addition to the
        // currency defaults.
        if ("A".equals(billStatus)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                initCurrency(org.getLong("id"));// 默认本位币、汇率表
                setExChangeRate();
            }
        }

        // Runs last so that enablement and the button's visibility reflect the data after copying
        // and defaulting.
        setEnable();
        setVisible();
    }

    /**
     * 报价截止时间未到且业务状态为待报价时，
     * 供应商范围为2，或范围为1且不是首轮报价，【补充供应商】按钮才可见。
     */
    private void setVisible() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Date enddate = dataEntity.getDate("enddate");
        String bizstatus = dataEntity.getString("bizstatus");
        String scope = dataEntity.getString("supscope");
        String turns = dataEntity.getString("turns");
        // Example: a future enddate, bizstatus "A", supscope "1" and turns "2" make the button
        // visible; the same values with turns "1" hide it. With supscope "2" the round does not
        // matter.
        if (enddate != null && TimeServiceHelper.now().before(enddate) && "A".equals(bizstatus) &&
                ("2".equals(scope) || ("1".equals(scope) && !turns.equals("1")))) {
            getView().setVisible(Boolean.TRUE, "replenishsupplier");
        } else {
            getView().setVisible(Boolean.FALSE, "replenishsupplier");
        }
    }

    /**
     * 设置界面字段的可编辑性
     */
    protected void setEnable() {
        // 若有申购单来源则锁定组织、计税类型和单位
        DynamicObjectCollection materialentry = this.getModel().getDataEntity().getDynamicObjectCollection("materialentry");
        // Only the first material row decides. If it has a prbillid, org, taxtype and unit are
        // locked. With no rows, enablement is left as it was.
        if (materialentry.size() > 0) {
            DynamicObject row = materialentry.get(0);
            String prbillid = row.getString("prbillid");
            if (StringUtils.isNotBlank(prbillid)) {
                getView().setEnable(false, "org", "taxtype", "unit");
            } else {
                getView().setEnable(true, "org", "taxtype", "unit");
            }
        }
    }

    /**
     * 重新设置计税类型
     */
    private void resetTaxType() {
        ComboEdit taxtypeControl = (ComboEdit) this.getView().getControl("taxtype");
        List<ComboItem> comboItems = getTaxTypeComboItems();
        // Replaces the options the metadata defines with the list built at runtime.
        taxtypeControl.setComboItems(comboItems);
    }

    /**
     * 获取计税类型下拉备选项
     *
     * @return
     */
    private List<ComboItem> getTaxTypeComboItems() {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem taxsExpriceIntax = createComboItem(TaxTypeEnum.TAXSEXPRICE_INTAX);
        ComboItem taxsExpriceExtax = createComboItem(TaxTypeEnum.TAXSEXPRICE_EXTAX);
        comboItems.add(taxsExpriceIntax);
        comboItems.add(taxsExpriceExtax);
        // Adds the third option only when an EAS configuration exists. Otherwise just the two
        // options that exclude tax from the price are offered.
        if (ApiConfigUtil.hasEASConfig()) {
            // 有eas配置,增加价内含税选项
            ComboItem taxsInpriceIntax = createComboItem(TaxTypeEnum.TAXSINPRICE_INTAX);
            comboItems.add(taxsInpriceIntax);
        }
        return comboItems;
    }

    private ComboItem createComboItem(TaxTypeEnum taxType) {
        // The caption comes from the enum name and the stored value from the enum val.
        return new ComboItem(new LocaleString(taxType.getName()), taxType.getVal());
    }

    /**
     * 获得当前单据的状态属性
     */
    @Override
    protected String getStatusTabVal() {
        DynamicObject inquiryObject = this.getModel().getDataEntity();
        String bizStatus = inquiryObject.getString("bizstatus");
        // Hands the business status in lower case to the parent class; a null status becomes an
        // empty string.
        return bizStatus == null ? "" : bizStatus.toLowerCase();
    }

    /**
     * 表单页面上,下游单据追踪查询功能
     */
    private void trackDown() {
        long pkId = (long) this.getModel().getValue("id");
        String billstatus = (String) this.getModel().getValue("billstatus");
        // Tracking works only on bills with billstatus "C". Any other status shows the no-data tip
        // at once.
        if (!"C".equals(billstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "SouInquiryEdit_30", "scm-sou-formplugin"));
        	return;
        }
        List<String> errMsgList = new ArrayList<>();
        List<String> noPermBill = new ArrayList<>();
        // Each of the three downstream bill types is checked for view permission. A type the user
        // may not view is recorded, so its results are dropped below and its message joins errMsg,
        // separated by full-width commas.
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_quote")) {
            noPermBill.add("sou_quote");
            errMsgList.add(ResManager.loadKDString("您没有[报价查询]的[查询]操作的功能权限", "SouInquiryEdit_21", "scm-sou-formplugin"));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_notice")) {
            noPermBill.add("sou_notice");
            errMsgList.add(ResManager.loadKDString("您没有[公告管理]的[查询]操作的功能权限", "SouInquiryEdit_22", "scm-sou-formplugin"));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_compare")) {
            noPermBill.add("sou_compare");
            errMsgList.add(ResManager.loadKDString("您没有[比价单]的[查询]操作的功能权限", "SouInquiryEdit_23", "scm-sou-formplugin"));
        }

        String errMsg = String.join("，", errMsgList);

        Object inquiryPKObj = this.getModel().getDataEntity().getPkValue();
        Map<String, HashSet<Long>> result = getTrackDownBill(inquiryPKObj);

        // Example: the user lacks the right for sou_quote, and the result held only sou_quote. The
        // map becomes empty, so only the permission error appears. If no right is missing, an
        // empty result falls through to the no-data tip instead.
        result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
        if (noPermBill.size() > 0 && result.isEmpty()) {
            this.getView().showErrorNotification(errMsg);
            return;
        }

        String openType = (String) this.getModel().getValue("opentype");
        String status = (String) this.getModel().getValue("bizstatus");
        // While either INVISIBLE open type is still at bizstatus "A", downstream bills are
        // withheld.
        if ((SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal().equals(openType)
                || SouOpenTypeEnum.INVISIBLE_MANUALOPEN.getVal().equals(openType)) && "A".equals(status)) {
            this.getView().showTipNotification(ResManager.loadKDString("询价单未开标，不能下查单据。", "SouInquiryEdit_19", "scm-sou-formplugin"));
            return;
        }

        if (result.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", "SouInquiryEdit_16", "scm-sou-formplugin"));
            return;
        }

        Map<String, Object> customParams = new HashMap<>();
        // The remaining map goes to the tracker form. permMsg is added only when some right was
        // missing, so the tracker can show that alongside the data it lists.
        customParams.put("param", result);
        if (!errMsgList.isEmpty()) {
            customParams.put("permMsg", errMsg);
        }
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
        this.getView().showForm(formParam);
    }

    /**
     * 获取询价单下游单据信息
     *
     * @param billPKId 询价单pk
     * @return 下游寻源信息
     */
    private Map<String, HashSet<Long>> getTrackDownBill(Object billPKId) {
        Map<String, String> entityOfPro = new HashMap<>();
        // 追踪下查询单据
        QFilter filter = new QFilter("billstatus", "=", "C");
        entityOfPro.put("sou_quote", "inquiryno");
        Map<String, HashSet<Long>> resultMap = BOTPUtil.getTrackDownBillByFilter(
                new Object[]{billPKId}, "sou_inquiry", entityOfPro, filter);
        entityOfPro.clear();
        entityOfPro.put("sou_compare", "inquiryno");
        Map<String, HashSet<Long>> compareResultMap = BOTPUtil.getTrackDownBillByFilter(new Object[]{billPKId}, "sou_inquiry", entityOfPro, null);
        // The compare ids are merged into the quote result under sou_compare. If that lookup
        // returns null, an empty placeholder is stored instead; the cleanup loop below then
        // removes it.
        if (null != compareResultMap) {
            resultMap.put("sou_compare", compareResultMap.get("sou_compare"));
        } else {
            resultMap.put("sou_compare", new HashSet<>());
        }
        // Notices come from the BOTP tracker, which needs the pk as a Long, so the bill's pk value
        // must be a Long here.
        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_inquiry", new Long[]{(Long) billPKId});
        if (noticeResult != null && !noticeResult.isEmpty()) {
            if (null != noticeResult.get("sou_notice")) {
                resultMap.put("sou_notice", noticeResult.get("sou_notice"));
            }
        }

        // Drops every entry whose set is null or empty. An empty map therefore means nothing at
        // all downstream.
        Iterator<Map.Entry<String, HashSet<Long>>> it = resultMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HashSet<Long>> entry = it.next();
            if (null != entry.getValue() && !entry.getValue().isEmpty()) {
                continue;
            }
            it.remove();
        }
        return resultMap;
    }

    /**
     * 动态表单显示
     * 调整询价单的截止时间，调整原因
     */
    private void alertDate() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject inquiryObj = model.getDataEntity();
        // Reloads status, open type, quote count and end date from the database, so the checks use
        // saved values rather than unsaved edits on the page.
        inquiryObj = BusinessDataServiceHelper.loadSingle("sou_inquiry",
                "id,bizstatus,opentype,supquonum,enddate",
                new QFilter[] {new QFilter("id", "=", inquiryObj.getPkValue())});
        Object bizStatus = inquiryObj.get("bizstatus");
        if (null != bizStatus && BizStatusEnum.OPENEDTHEBID.getVal().equals(bizStatus.toString())) {
            view.showMessage(
                    ResManager.loadKDString("询价单已开标，不能变更时间", "SouInquiryEdit_0", "scm-sou-formplugin"));
            return;
        }

        String openTypeObj = inquiryObj.getString("opentype");
        int supQuoNumObj = inquiryObj.getInt("supquonum");
        // Example: 3 supplier quotes, an auto-open type and an end date already passed. The change
        // is refused because opening is due. With no quotes, or a manual open type, the date can
        // still be changed after the end date.
        if (supQuoNumObj > 0
                && (SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(openTypeObj)
                || SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal().equals(openTypeObj))
                && inquiryObj.getDate("enddate").getTime() <= TimeServiceHelper.now().getTime()) {
            view.showMessage(ResManager.loadKDString("系统正在执行开标，不允许变更报价截止时间。", "SouInquiryEdit_20", "scm-sou-formplugin"));
            return;
        }

        // The modal receives the bill id and the current end date. Closing it returns
        // alertDateAction, which reloads the bill.
        paramMap.put("billid", inquiryObj.getPkValue());
        paramMap.put("enddate", inquiryObj.getDate("enddate"));
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_alertdate", paramMap,
                new CloseCallBack(this, "alertDateAction"), ShowType.Modal)
        );
    }

    /**
     * 动态表单显示
     * 询价单多轮报价
     */
    private void turnsQuote() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObject inquiryObj = model.getDataEntity();
        Object bizStatus = inquiryObj.get("bizstatus");
        // Continues only when the status is the opened-bid value. A null status also gets past
        // this check.
        if (null != bizStatus && !BizStatusEnum.OPENEDTHEBID.getVal().equals(bizStatus.toString())) {
            view.showMessage(ResManager.loadKDString("询价单项目状态为已开标的才能多轮报价。", "SouInquiryEdit_1", "scm-sou-formplugin"));
            return;
        }

        String turns = inquiryObj.getString("turns");
        // The comparison is textual, so a turns value of "20" stops a further round.
        if (turns != null && turns.equals(this.getMaxTurns())) {
            view.showMessage(String.format(ResManager.loadKDString(
                    "该询价单的报价轮次是第%s轮，不允许再进行多轮报价。", "SouInquiryEdit_2", "scm-sou-formplugin"), this.getMaxTurns()));
            return;
        }

        String billNo = inquiryObj.getString("billno");
        // Any compare bill that carries this inquiry number blocks a new round. Their numbers are
        // listed with commas in the message.
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("sou_compare", "billno",
                new QFilter[] {new QFilter("inquiryno", "=", billNo)});
        if (dyoCol != null && dyoCol.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("该询价单已生成比价单", "SouInquiryEdit_17", "scm-sou-formplugin"));
            for (DynamicObject dyo : dyoCol) {
                sb.append(dyo.getString("billno")).append(',');
            }
            sb.append(ResManager.loadKDString("请先删除比价单再进行多轮报价。", "SouInquiryEdit_18", "scm-sou-formplugin"));
            view.showMessage(sb.toString());
            return;
        }

        paramMap.put("billid", inquiryObj.getPkValue());
        paramMap.put("billno", inquiryObj.getString("billno"));
        paramMap.put("enddate", inquiryObj.getDate("enddate"));
        paramMap.put("inquirytitle", inquiryObj.getString("inquirytitle"));
        paramMap.put("curr", SrmCommonUtil.getPkValue(inquiryObj.getDynamicObject("curr")));
        // Example: turns "3" becomes "4", and a null or empty value starts at "2". A value that is
        // not a number makes parseInt throw.
        if (turns != null && !"".equals(turns)) {
            turns = String.valueOf(Integer.parseInt(turns) + 1);
        } else {
            turns = "2";
        }
        paramMap.put("turns", turns);
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_inquiryturns", paramMap,
                new CloseCallBack(this, "turnsQuoteAction"), ShowType.Modal));
    }

    /**
     * 复制单据后清空报价相关数据
     */
    private void clearData() {
        IDataModel dataModel = this.getModel();
        // Copying keeps the material lines but drops suppliers, process log, quote statistics,
        // audit and terminate info, and the notice counter. clearSrcPro then strips the material
        // rows' source-bill links.
        dataModel.deleteEntryData("entryentity");//清空明细分录
        dataModel.deleteEntryData("entrylog");//清空过程信息
        dataModel.setValue("quotenum", null);
        dataModel.setValue("minsumamount", null);
        dataModel.setValue("minsupplier", null);
        dataModel.setValue("maxsumamount", null);
        dataModel.setValue("maxsupplier", null);
        dataModel.setValue("avgsumamount", null);
        dataModel.setValue("audit", null);
        dataModel.setValue("terminate", null);
        dataModel.setValue("pushnotice", 0);
        BillFormUtil.clearSrcPro(dataModel, "materialentry");

        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        // businesstype exists only on some entity types, so it is re-enabled only when the
        // property is present.
        if (properties.containsKey("businesstype")) {
            getView().setEnable(Boolean.TRUE, "businesstype");
        }
    }

    private void compareTool() {
        IDataModel model = this.getModel();
        String billno = String.valueOf(model.getValue("billno"));

        // Billstatus and bizstatus are read from the database by bill number, while opentype and
        // enddate come from the page model.
        DynamicObject info = QueryServiceHelper.queryOne("sou_inquiry", "billstatus,bizstatus", new QFilter[]{
                new QFilter("billno", "=", billno)
        });
        String billSatus = info.getString("billstatus");
        String bizstatus = info.getString("bizstatus");
        String opentype = model.getValue("opentype").toString();
        Date enddate = (Date) model.getValue("enddate");
        // The bill must be audited, and either its bizstatus is "B" or it is a visible auto-open
        // bill whose end date has passed. Example: audited, bizstatus "A", VISIBLE_AUTOOPEN and an
        // end date of yesterday is allowed.
        if (!BillStatusEnum.AUDIT.getVal().equals(billSatus)
                || (!"B".equals(bizstatus)
                && !(SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(opentype) && enddate.before(new Date())))) {
            this.getView().showErrorNotification(ResManager.loadKDString("不符合条件，无法比价", "SouInquiryEdit_6", "scm-sou-formplugin"));
            return;
        }

        // If a saved compare bill already exists, the user must confirm. Yes reaches the compare
        // tool through confirmCallBack; No does nothing.
        DynamicObject[] savedCompareData = SouInquiryUtil.getSavedCompareData(billno);
        if (savedCompareData.length != 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMCOMPARE_ACTIONID, this);
            String confirmTip = MessageFormat.format(ResManager.loadKDString("询价单{0}已生成保存的比价单，是否继续？", "SouInquiryEdit_27", "scm-sou-formplugin"), billno);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            return;
        }

        openDealPage("sou_comparetool", "compareToolAtionId", ShowType.MainNewTabPage);
    }

    private void terminate() {
        Object bizstatus = this.getModel().getValue("bizstatus");
        // Per its messages, status "D" is already executed and "E" already terminated, so neither
        // can be terminated.
        if (bizstatus.equals("D")) {
            this.getView().showMessage(ResManager.loadKDString("项目已执行，不能终止。", "SouInquiryEdit_7", "scm-sou-formplugin"));
            return;
        }
        if (bizstatus.equals("E")) {
            this.getView().showMessage(ResManager.loadKDString("项目已终止，无需终止。", "SouInquiryEdit_8", "scm-sou-formplugin"));
            return;
        }

        // 已审核的比价单有下游单据（采购订单或采购合同）时，不能终止
        String billno = (String) this.getModel().getValue("billno");
        // Only the single audited compare bill that queryOne returns is checked. A purchase order
        // or contract whose entry srcbillid points at that bill blocks termination.
        QFilter qFilter = new QFilter("inquiryno", "=", billno);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        DynamicObject souCompareDyn = QueryServiceHelper.queryOne("sou_compare", "id,inquiryno", new QFilter[]{qFilter});
        if (souCompareDyn != null) {
            QFilter qFilter2 = new QFilter("billentry.srcbillid", "=", souCompareDyn.getLong("id"));
            // 比价单是否有下游采购订单（使用或下推）
            DynamicObject pmOrderDyn = QueryServiceHelper.queryOne("pm_purorderbill", "id", new QFilter[]{qFilter2});
            if (pmOrderDyn != null) {
                this.getView().showMessage(ResManager.loadKDString("比价单已有下游单据，不能终止。", "SouInquiryEdit_32", "scm-sou-formplugin"));
                return;
            }
            // 比价单是否有下游采购合同（使用或下推）
            DynamicObject conmContractDyn = QueryServiceHelper.queryOne("conm_purcontract", "id", new QFilter[]{qFilter2});
            if (conmContractDyn != null) {
                this.getView().showMessage(ResManager.loadKDString("比价单已有下游单据，不能终止。", "SouInquiryEdit_32", "scm-sou-formplugin"));
                return;
            }
        }

        // Opens the modal terminate page. Its callback id makes closedCallBack reload the bill.
        openDealPage("sou_inquiryend", "inquiryTerminateAtionId", ShowType.Modal);
    }

    private void compareResult() {
        IFormView view = this.getView();
        DynamicObject inquiryBill = this.getModel().getDataEntity();
        if (inquiryBill == null) {
            return;
        }

        Map<String, Object> compareResult = SouInquiryUtil.verifyCompareResult(inquiryBill);
        // verifyCompareResult returns "succed" as a string. For "false" its message is shown; any
        // value other than "true" or "false" does nothing.
        if ("false".equals(compareResult.get("succed"))) {
            view.showMessage(compareResult.get("message").toString());
            return;
        }

        if ("true".equals(compareResult.get("succed"))) {
            Long[] pkId = new Long[1];
            // The lambda cannot assign a local variable, so it writes into a one-element array.
            // Rows come ordered by id and each one overwrites the last, so the audited compare
            // bill with the highest id is opened.
            DataSet dataSet = QueryServiceHelper.queryDataSet("SouInquiryList",
                    "sou_compare",
                    "id",
                    new QFilter[] {new QFilter("inquiryno", "=", inquiryBill.getString("billno"))
                            .and("billstatus", "=", BillStatusEnum.AUDIT.getVal())},
                    "id");
            try {
                dataSet.forEach(row -> pkId[0] = row.getLong("id"));
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            // The slot stays null when no audited compare bill exists.
            if (pkId[0] == null) {
                view.showMessage(ResManager.loadKDString("不存在此询价单的比价单。", "SouInquiryEdit_9", "scm-sou-formplugin"));
                return;
            }

            // The compare bill opens in edit status in a new main tab.
            BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("sou_compare", ShowType.MainNewTabPage,
                    OperationStatus.EDIT, pkId[0], null, null);
            view.showForm(showParam);
        }
    }

    /**
     * 动态表单显示
     *
     * @param pageKey 动态表单pageId
     * @param actionId 相应回调
     * @param showType 显示方式
     */
    private void openDealPage(String pageKey, String actionId, ShowType showType) {
        Map<String, Object> paramMap = new HashMap<>();
        // Every page opened this way receives the inquiry pk and bill number under the same two
        // keys.
        paramMap.put("inquiryBillId", this.getModel().getDataEntity().getPkValue());
        paramMap.put("inquiryno", this.getModel().getValue("billno"));
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,
                new CloseCallBack(this, actionId), showType));
    }

    /**
     * Returns true when comparing must stop, after it has already shown the reason. The checks run
     * in this order: permissions, existence, audit status, business status, existing compare bill,
     * quotes, end date.
     */
    private boolean validateCompare() {
        IDataModel model = this.getModel();
        long pkId = (long) model.getValue("id");

        List<String> errMsgList = new ArrayList<>();
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_inquiry")) {
            errMsgList.add(ResManager.loadKDString("您没有[询价单]的[查询]操作的功能权限", "SouInquiryEdit_26", "scm-sou-formplugin"));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_quote")) {
            errMsgList.add(ResManager.loadKDString("您没有[报价查询]的[查询]操作的功能权限", "SouInquiryEdit_21", "scm-sou-formplugin"));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_inquiry", "sou_comparetool")) {
            errMsgList.add(ResManager.loadKDString("您没有[比价助手]的[查询]操作的功能权限", "SouInquiryEdit_25", "scm-sou-formplugin"));
        }
        if (!errMsgList.isEmpty()) {
            this.getView().showErrorNotification(String.join("，", errMsgList));
            return true;
        }

        // Status, open type and end date are read from the database by id, not from the page.
        DynamicObject info = QueryServiceHelper.queryOne("sou_inquiry", "enddate,opentype,billstatus,bizstatus", new QFilter[]{
                new QFilter("id", "=", pkId)
        });
        if (info == null) {
            this.getView().showMessage(ResManager.loadKDString("不存在此询价单的比价单。", "SouInquiryEdit_9", "scm-sou-formplugin"));
            return true;
        }

        DynamicObject dataEntity = model.getDataEntity();
        List<String> billnos = new ArrayList<>();
        billnos.add(dataEntity.getString("billno"));

        String billStatus = info.getString("billstatus");
        String bizStatus = info.getString("bizstatus");
        Object openType = info.get("opentype");
        Date enddate = info.getDate("enddate");
        String billno = String.valueOf(model.getValue("billno"));

        if (!"C".equals(billStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("询价单未审核，不能进行比价", "SouInquiryEdit_11", "scm-sou-formplugin"));
            return true;
        }

        // Only statuses other than A, C, D and E, such as "B", continue to the later checks.
        switch (bizStatus) {
            case "E":
                this.getView().showErrorNotification(ResManager.loadKDString("项目已终止，无法比价。", "SouInquiryEdit_14", "scm-sou-formplugin"));
                return true;
            case "C":
            case "D":
                this.getView().showErrorNotification(ResManager.loadKDString("已生成已审核的比价单，无法比价。", "SouInquiryEdit_13", "scm-sou-formplugin"));
                return true;
            case "A":
                this.getView().showErrorNotification(ResManager.loadKDString("询价单未开标，不能进行比价", "SouInquiryEdit_12", "scm-sou-formplugin"));
                return true;
            default:
                break;
        }

        DynamicObject[] compareCol = SouInquiryUtil.getCompareData(billno);
        // Any existing compare bill stops the comparison. The first bill's billstatus picks the
        // message: "B" gives the submitted text, "C" the audited text, and anything else a
        // combined text.
        if (compareCol != null && compareCol.length >= 1) {
            String compareBillStatus = compareCol[0].getString("billstatus");
            switch (compareBillStatus) {
                case "B":
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "已生成已提交的比价单，无法比价。", "SouInquiryEdit_28", "scm-sou-formplugin"));
                    break;
                case "C":
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "已生成已审核的比价单，无法比价。", "SouInquiryEdit_29", "scm-sou-formplugin"));
                    break;
                default:
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "已生成已提交或已审核的比价单，无法比价。", "SouInquiryEdit_5", "scm-sou-formplugin"));
                    break;
            }
            return true;
        }

        // A bill with no supplier quotes is blocked only for the VISIBLE_AUTOOPEN type; other open
        // types pass this check.
        if (InquiryUtil.getQuoteBillByInquiryBillNo(billnos).length == 0
                && SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(openType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有供应商报价，无法比价。", "SouInquiryEdit_10", "scm-sou-formplugin"));
            return true;
        }

        // An end date still in the future blocks the comparison; a null end date passes.
        if (enddate != null && enddate.after(new Date())) {
            this.getView().showErrorNotification(ResManager.loadKDString("报价截止时间未到，无法比价", "SouInquiryEdit_4", "scm-sou-formplugin"));
            return true;
        }

        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        // Creator and creation time are stamped only on a save while creator is still empty, which
        // is normally the first save.
        if ("save".equals(operate) && null == this.getModel().getValue("creator")) {
            this.getModel().setValue("createtime", new Date());
            this.getModel().setValue("creator_id", RequestContext.get().getUserId());
        }

        if ("quote".equals(operate)) {
            ((AbstractOperate) args.getSource()).getOption().setVariableValue("quote_source", "sou");
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "scm", "quo", "IQuoInquiryService", "verifyQuote",
                    new Object[] {this.getModel().getValue("id"), null});

            if ("false".equals(result.get("succed"))) {
                this.getView().showTipNotification(result.get("message").toString());
                args.setCancel(true);
                return;
            }
        } else if ("replenishsupplier".equals(operate)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String bizStatus = dataEntity.getString("bizstatus");
            String errorInfo = null;
            // Suppliers can be added only while the project status is "A". Otherwise the operation
            // is cancelled before it runs.
            if (!"A".equals(bizStatus)) {
                errorInfo = ResManager.loadKDString("项目状态不是待报价，不允许补充供应商", "QuoInquiryUtil_3", "scm-quo-common");
                this.getView().showErrorNotification(errorInfo);
                args.setCancel(true);
            }
        }
    }

    private void reloadAndUpdate () {
        BillModel model = (BillModel) this.getModel();
        // Reloading by pk discards any unsaved edits on the page and shows the saved state.
        model.load(model.getPKValue());
        this.getView().updateView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();
        // Runs before the success check, so a copied bill is cleared whatever the operation
        // result.
        if ("copy".equals(operate)) {
            clearData();
        }

        // Every follow-up below runs only after a successful operation.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }

        switch (operate) {
            case "alertdate":
                alertDate();
                // Refreshes the page right after the modal is shown. Closing the modal later
                // reloads the bill again through alertDateAction.
                reloadAndUpdate();
                break;
            case "compare":
                // Stops here when validateCompare has already reported a problem, so compareTool
                // runs only on a bill that passes.
                if (validateCompare()) {
                    return;
                }
                compareTool();
                break;
            case "compareresult":
                compareResult();
                break;
            case "turns":
                // The reload comes first so that turnsQuote reads the saved status and round.
                reloadAndUpdate();
                turnsQuote();
                break;
            case "terminate":
                terminate();
                break;
            case "mytrackdown":
                trackDown();
                break;
            case "save":
                this.getModel().updateCache();
                this.getView().updateView("pl_otherinfo");
                break;
            case "audit":
                DynamicObjectCollection supplierEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // After audit, each supplier row's status is recomputed from its deadline, as
                // beforeBindData also does.
                if (supplierEntrys != null) {
                    supplierEntrys.forEach(row -> InquirySupParticipateUtils.setSupProStatus(row, row.getDate("deadline"), "supplierbizstatus", row.getString("supplierbizstatus")));
                }
                this.getView().updateView();
                break;
            case "replenishsupplier":
                DynamicObject inquiryObj = this.getModel().getDataEntity(true);
                DynamicObjectCollection entryentity = inquiryObj.getDynamicObjectCollection("entryentity");
                // Collects only suppliers whose entryturns equals the bill's current turns, and
                // passes their ids to the supplier form as supplierIds.
                Set<Long> supplierIds = new HashSet<>(entryentity.size());
                for (DynamicObject row : entryentity) {
                    if (StringUtils.equals(row.getString("entryturns"), inquiryObj.getString("turns"))) {
                        supplierIds.add(row.getLong("supplier_id"));
                    }
                }
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("supplierIds", supplierIds);
                paramMap.put("billid", inquiryObj.getPkValue());
                this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam("sou_inquirysupplier", paramMap,
                        new CloseCallBack(this, "replenishAction"), ShowType.Modal));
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
            case "openbid":
                // 开标按钮点击后刷新界面，并继续执行提交后的缓存更新
                this.getView().invokeOperation("refresh");
            // Both submit and openbid end here. The cache is updated and only the pl_otherinfo
            // panel is redrawn.
            case "submit":
                this.getModel().updateCache();
                this.getView().updateView("pl_otherinfo");
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        // Reads the new value back from the model, not from the change set.
        Object value = dataModel.getValue(name);
        switch (name) {
            case "supcontacter":
                if (value instanceof DynamicObject) {
                    SouContactChangeUtil.ContactChange(dataModel, ((DynamicObject) value));
                }
                break;
            case "supscope":
                // Switching supplier scope to "1" empties the supplier entry; other values keep
                // its rows.
                if (value != null && "1".equals(value.toString())) {
                    dataModel.deleteEntryData("entryentity");// 清空明细分录
                }
                break;
            case "person":
                if (value instanceof DynamicObject) {
                    // Looks up purchasing-person records by the chosen number and copies the phone
                    // of the first one returned. Clearing the person also clears the phone.
                    String number = ((DynamicObject) value).get("number").toString();
                    DynamicObject[] bizPersons = this.getPersonInfo(number);
                    dataModel.setValue("phone", bizPersons[0].get("user.phone"));
                }
                if (value == null) {
                    dataModel.setValue("phone", null);
                }
                break;

            case "curr":
            // Only the rate date is reset, through setExChangeRate; no rate is recalculated here.
            case "exchtype":
                setExChangeRate();
                break;
            case "totalinquiry":
                ChangeData[] changeSet = e.getChangeSet();
                // Each non-null new value rebuilds the adoptrule options. Example: adoptrule "4"
                // when totalinquiry is unchecked becomes "1", because options 3 and 4 are removed.
                for (ChangeData data : changeSet) {
                    if (data.getNewValue() != null) {
                        setAdoptRuleItem((Boolean) data.getNewValue());
                        // 如果选择的拆分的项目或单据但没有选择整单询价，就选择第一个
                        if (!(Boolean) data.getNewValue()) {
                            if ("3".equals(this.getModel().getValue("adoptrule")) || "4".equals(this.getModel().getValue("adoptrule"))) {
                                this.getModel().setValue("adoptrule", "1");
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setAdoptRuleItem(boolean totalinquiry) {
        // Starts from the options defined in metadata, so rebuilding can bring options 3 and 4
        // back once totalinquiry is checked again.
        Object adoptrule = this.getModel().getDataEntity(true).getDataEntityType().getProperties().get("adoptrule");
        @SuppressWarnings("unchecked")
        List<ValueMapItem> comboItems = ((ComboProp) adoptrule).getComboItems();
        ComboEdit adoptruleControl = (ComboEdit) this.getView().getControl("adoptrule");
        List<ComboItem> items = new ArrayList<>(4);
        for (ValueMapItem comboItem : comboItems) {
            ComboItem item = new ComboItem();
            item.setCaption(comboItem.getName());
            // With totalinquiry false, options "3" and "4" fall into the empty branch and are not
            // added. Every other option keeps its id and value.
            if (!totalinquiry && ("3".equals(comboItem.getValue()) || "4".equals(comboItem.getValue()))) {
            } else {
                item.setId(comboItem.getValue());
                item.setValue(comboItem.getValue());
                items.add(item);
            }
        }
        adoptruleControl.setComboItems(items);
    }

    private DynamicObject[] getPersonInfo(String number) {
        String selectFields = "user.phone";
        // ORMUtil.load takes the filter as field, then operator, then value: here number "in" the
        // given number.
        Map<String, Map<String, Object>> paramMap = new HashMap<>(1);
        Map<String, Object> numberMap = new HashMap<>(1);
        numberMap.put("in", number);
        paramMap.put("number", numberMap);
        return ORMUtil.load("pur_bizperson", selectFields, paramMap);
    }

    /**
     * 动态表单显示回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        BillModel model = (BillModel) this.getModel();
        // All five page callbacks reload the bill from the database so the page shows what the
        // closed form saved. Other callbacks skip the reload.
        switch (actionId) {
            case "inquiryTerminateAtionId":
            case "compareToolAtionId":
            case "alertDateAction":
            case "turnsQuoteAction":
            case "replenishAction":
                model.load(model.getPKValue());
                view.updateView();
                break;
            default:
                break;
        }

        // Runs for every callback, so the bill is not left marked as changed after a reload or a
        // closed form.
        model.setDataChanged(false);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if (StringUtils.equals(CONFIRMCOMPARE_ACTIONID, messageBoxClosedEvent.getCallBackId())) {
            // Only Yes opens the compare tool; any other answer ends the flow.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.openDealPage("sou_comparetool", "compareToolAtionId", ShowType.MainNewTabPage);
            }
        }
    }

    protected void setSupplier(Object[] supplierIdS) {
        // Inserts one row per id, starting at the current row index and moving down by one each
        // time, so the ids keep their order. Example: current row 2 and ids [a, b] give a at row 2
        // and b at row 3.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        IDataEntityProperty dataEntityProperty = this.getModel().getProperty("entryentity");
        int rowIndex = currentRowIndex;
        for (Object supplierId : supplierIdS) {
            int insertIndex = this.getModel().insertEntryRow(dataEntityProperty.getName(), rowIndex);
            this.getModel().setValue("supplier", supplierId, insertIndex);
            rowIndex++;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        DynamicObjectCollection supplierEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (supplierEntrys != null ) {
            // Sorts supplier rows by round as numbers, so "9" comes before "10", which a text sort
            // would reverse. Rows with a blank round go last.
            supplierEntrys.sort((a, b) -> {
                try {
                    String aturns = a.getString("entryturns");
                    String bturns = b.getString("entryturns");
                    // When both rounds are set, the numeric comparison decides. Equal rounds
                    // return 0 and keep their order.
                    if (StringUtils.isNotBlank(aturns) && StringUtils.isNotBlank(bturns)) {
                        Integer turns1 = Integer.valueOf(aturns);
                        Integer turns2 = Integer.valueOf(bturns);
                        int i = turns1.compareTo(turns2);
                        if (i > 0) {
                            return 1;
                        } else if (i < 0) {
                            return -1;
                        }
                    } else {
                        // A blank round on a alone puts a after b. A blank round on b alone puts a
                        // first. When both are blank neither branch matches, and the comparator
                        // returns 0.
                        if (StringUtils.isBlank(aturns) && StringUtils.isNotBlank(bturns)) {
                            return 1;
                        } else if (StringUtils.isNotBlank(aturns)) {
                            return -1;
                        }
                    }
                } catch (NumberFormatException ex) {
                    // A round that is not a number is logged, and the pair is treated as equal.
                    log.error("entryturns NumberFormatException:", ex);
                }
                return 0;
            });
            // Recomputes each row's supplier status from its deadline after sorting, before the
            // page binds the data.
            supplierEntrys.forEach(row -> InquirySupParticipateUtils.setSupProStatus(row, row.getDate("deadline"),
                    "supplierbizstatus", row.getString("supplierbizstatus")));
        }
    }

    public void afterImportData(ImportDataEventArgs e) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Only entity types that have a material entry get their units filled.
        if (properties.containsKey("materialentry")) {

            // 获取物料分录
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getValue("materialentry");
            for (int i = 0; i < billentrys.size(); i++) {

                // 获取物料单位
                DynamicObject unitDyn = billentrys.get(i).getDynamicObject("unit");
                // A unit is derived only for rows that lack one and have a material, and only when
                // the bill has an org. Rows that already carry a unit keep it.
                if (unitDyn == null && null != this.getModel().getDataEntity().getDynamicObject("org")
                        && null != billentrys.get(i).getDynamicObject("material")) {

                    // 设置单位
                    MaterialUtil.materialChanged(this.getModel(), "unit", billentrys.get(i).getDynamicObject("material"), "unit", i);
                }
            }
        }
        // Imported bills then get their rate table, rate date, rate and quotation set.
        dealExrate(dataEntity, this.getModel());
    }

    private void dealExrate(DynamicObject dataEntity, IDataModel model) {
        // An empty currency reference reads as 0, which the check below treats as missing.
        Long locCurr = dataEntity.getLong("loccurr.id");
        Long curr = dataEntity.getLong("curr.id");
        long rateTableId = dataEntity.getLong("exchtype.id");
        // Without a rate table, one is looked up from the org and written back. The result is
        // written even when it is 0.
        if (rateTableId == 0L) {
            rateTableId = getRateTableIdByOrg(dataEntity.getLong("org.id"));
            model.setValue("exchtype_id", rateTableId);
        }

        Date exrateDate = dataEntity.getDate("ratedate");
        // A missing rate date becomes the current time and is stored, so the rate lookup always
        // has a date.
        if (Objects.isNull(exrateDate)) {
            exrateDate = TimeServiceHelper.now();
            model.setValue("ratedate", exrateDate);
        }
        BigDecimal exchrate = dataEntity.getBigDecimal("exchrate");
        String quotation;
        // Missing or identical currencies give a rate of 1 with quotation "0". For two different
        // currencies the rate table is consulted; when it holds no rate for them, the bill keeps
        // its own rate and quotation.
        if (locCurr.longValue() == 0L || curr.longValue() == 0L || locCurr.equals(curr)) {
            exchrate = BigDecimal.ONE;
            quotation = "0";
        } else {
            Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(locCurr, curr, rateTableId, exrateDate);
            if (exchangeRateMap == null) {
                return;
            }
            exchrate = (BigDecimal) exchangeRateMap.get("exchangeRate");
            // quoteType true is stored as quotation "1", and false as "0".
            quotation = ((Boolean) exchangeRateMap.get("quoteType")).booleanValue() ? "1" : "0";
        }
        this.getModel().setValue("exchrate", exchrate);
        this.getModel().setValue("quotation", quotation);
    }
    
    // 根据业务单元org找到根据集团配置的账簿标准币别兑换报价币别汇率表。
    private Long getRateTableIdByOrg(long orgId) {
        // Stays 0 when the org has no company or the company has no accounting info.
        long exchangeTableId = 0L;
        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        if (companyMap != null && companyMap.size() != 0) {
            Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo((Long) companyMap.get("id"));
            if (baseAccountingInfo != null && baseAccountingInfo.size() != 0) {
                exchangeTableId = baseAccountingInfo.get("exchangeRateTableID");
            }
        }
        return exchangeTableId;
    }
}
