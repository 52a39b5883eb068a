/*
 * Supports a supplier quotation form: it recalculates multi-currency amounts on field changes,
 * recomputes totals when the quote currency changes, and fills the business partner and last
 * prices when a supplier is chosen. It narrows the supplier and contact pick lists using the
 * linked inquiry, found by matching billno against the quote's inquiryno. It shows an unaudit
 * button only for one combination of status values. Currency handling comes from
 * AbstractMultCurrencyPlugin, which is set up through getEntryEntity, getPreTag and getTargetCurr
 * at the end of the class.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.parent.AbstractMultCurrencyPlugin;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.sdk.scm.quo.extpoint.IQuoInquiryVerify;

/**
 * 供应商报价
 */
public class SouQuoteEdit extends AbstractMultCurrencyPlugin {

    //定义汇总金额的数组长度
    private static final int ARRAY_LENGTH = 3;

    /**
     * One instance serves every change event of this form, and its needChange flag is cleared
     * while it recalculates.
     */
    private MultCurrencyCalImpl currCal = new MultCurrencyCalImpl();

    /**
     * Computes the header totals over the material entry when the quote currency changes.
     */
    private Cal4MultCurrencyObj sumCal = new Cal4MultCurrencyObj();

    /**
     * For each change on an entry row other than the current one, that row is selected in the grid
     * before the recalculation and field handlers run.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = model.getEntryCurrentRowIndex(getEntryEntity());
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                EntryGrid grid = this.getControl(getEntryEntity());
                grid.selectRows(rowIndex, true);
            }
            // proChanged runs with the flag off, so any propertyChanged raised by values it writes
            // skips this block instead of recalculating again.
            if (currCal.isNeedChange()) {
                currCal.needChange(false);
                currCal.proChanged(getModel(), getEntryEntity(), e.getProperty().getName());
                currCal.needChange(true);
            }
            switch (e.getProperty().getName()) {
                case "quotecurr":
                    changeQuoteCurr(e);
                    break;
                case "supplier":
                    changeSupplier(changeData);
                default:
                    break;
            }

        }
    }
    /**
     * Stores false under the page cache key BOS.setRowDataByNumberAutoAddRow for this view.
     */
    @Override
    public void initialize() {
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }
    /**
     * 选择供应商时，带出业务伙伴并自动填充最新报价
     *
     * @param changeData  供应商基础资料
     */

    private void changeSupplier(ChangeData changeData) {

        List<DynamicObject> bills = new ArrayList<>(1);
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();

        // Clearing the supplier skips all of this, so the business partner and prices from the
        // previous supplier stay in place.
        if (newValue != null) {
            List<Long> supIdList = new ArrayList<>();
            supIdList.add(newValue.getLong("id"));

            getModel().getDataEntity().set("bizpartner", newValue.getDynamicObject("bizpartner"));
            QFilter qFilter = new QFilter("billno", "=", getModel().getValue("inquiryno"));
            //按询价单号查询询价单
            DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry", "billno,isautofillprice,turns,materialentry.newestturns", new QFilter[]{qFilter});
            //绑定最新报价
            DynamicObject dataEntity = getModel().getDataEntity(true);
            bills.add(dataEntity);
            // Turn counts are processed for this bill and supplier before the auto-fill service
            // runs. The service first maps the inquiries to fill numbers, then returns the bills
            // with last prices filled for this supplier id.
            BillPushAssistUtil.processTurnsCountInfo("sou_inquiry", new DynamicObject[]{dataEntity}, dataEntity.getString("inquiryno"), supIdList);
            Map<String, String> autoBillNoMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoteAutoFillService", "getAutoFillNoMap", new Object[]{Arrays.asList(inquiries)});
            bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoteAutoFillService", "autoFillLastPriceMap", new Object[]{bills, autoBillNoMap, newValue.getLong("id")});
            // The returned bills get their referenced data loaded with the form's entity type, and
            // then the whole view is refreshed to show the filled values.
            BusinessDataServiceHelper.loadRefence(bills.toArray(), dataEntity.getDynamicObjectType());
            this.getView().updateView();
        }
    }

    /**
     * 修改报价币别重新计算
     */
    private void changeQuoteCurr(PropertyChangedArgs e) {
        // The parent's propertyChanged handles the currency change before the totals are computed
        // from the bill.
        super.propertyChanged(e);
        DynamicObject bill = this.getModel().getDataEntity(true);
        BigDecimal[] sum = sumCal.calAndGetSum(bill, getEntryEntity(), "exrate", "entryquotation");
        // Totals are written only when exactly three sums come back: tax at index 0, amount at
        // index 1, and tax-inclusive amount at the last index.
        if (sum != null && sum.length == ARRAY_LENGTH) {
            this.getModel().setValue("sumtax", sum[0]);
            this.getModel().setValue("sumamount", sum[1]);
            this.getModel().setValue("sumtaxamount", sum[sum.length - 1]);
        }
    }

    /**
     * Each control gets the listener only if it is present on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit contacter = this.getControl("contacter");
        BasedataEdit supplier = this.getControl("supplier");

        if (contacter != null)
            contacter.addBeforeF7SelectListener(this::beforeF7Select);
        if (supplier != null)
            supplier.addBeforeF7SelectListener(this::beforeF7Select);
    }


    /**
     * A supplier pick gets the group standard, all statuses and the inquiry-based filter from
     * supplierF7Select, while a contact pick needs a supplier to be chosen first.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String field = e.getProperty().getName();
        switch (field) {
            case "contacter"://联系人
                contacterF7Select(e);
                break;
            case "supplier": {//供应商
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                //供应商添加分组查询条件
                GroupStandardUtil.getSupplierGroupStandard(showParameter);
                showParameter.setCustomParam("setSupStatusShowAll","true");
                this.supplierF7Select(e);
                break;
            }
            default:
                break;
        }
    }

    private void supplierF7Select(BeforeF7SelectEvent e) {
        QFilter qFilter = new QFilter("billno", "=", getModel().getValue("inquiryno"));
        // Loads the inquiry with its supplier rows, statuses, turns and deadlines, which
        // getAbleSupplierIds reads.
        DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry", "billno,isautofillprice,turns,supscope,entryentity.supplier,entryentity.supentrystatus,entryentity.supplierbizstatus,entryentity.canshow,entryentity.entryturns,entryentity.deadline", new QFilter[]{qFilter});
        // A missing inquiry, or an inquiry open to all suppliers in its first round, adds no
        // filter, so every supplier stays selectable. An empty allowed list leaves none.
        if (inquiries.length > 0) {
            List<Long> supplierIds = getAbleSupplierIds(inquiries[0]);
            if (supplierIds != null) {
                e.getCustomQFilters().add(new QFilter("id", "in", supplierIds));
            }
        }
    }

    /**
     * 联系人字段点击
     *
     * @param e 联系人事件
     */
    private void contacterF7Select(BeforeF7SelectEvent e) {

        // Without a supplier the pick is cancelled and an error is shown. Otherwise contacts are
        // limited to the supplier's business partner, and isPurchaser is passed to the list.
        DynamicObject supplier = getModel().getDataEntity().getDynamicObject("supplier");
        if (supplier == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择供应商。", "SouQuoteEdit_1", "scm-sou-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        List<QFilter> customQFilters = e.getCustomQFilters();
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setCustomParam("isPurchaser", "true");
        long bizpartner = supplier.getLong("bizpartner_id");
        // A supplier whose partner id is 0 filters on -1 instead of 0.
        QFilter qFilter = new QFilter("bizpartner", "=", bizpartner != 0L ? bizpartner : -1L);
        customQFilters.add(qFilter);
    }


    /**
     * 获取允许显示的供应商id
     */
    private List<Long> getAbleSupplierIds(DynamicObject bill) {
        // A null bill, or scope "1" in turn "1", returns null, which the caller treats as no
        // restriction.
        if (bill == null) {
            return null;
        }
        String turns = bill.getString("turns");
        String supscope = bill.getString("supscope");
        if ("1".equals(supscope) && "1".equals(turns)) {
            return null;
        }
        // The anonymous class adds nothing of its own, so only the interface's default methods are
        // used.
        IQuoInquiryVerify iQuoInquiryVerify = new IQuoInquiryVerify() {
        };
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        Set<Long> supplierIds = new HashSet<>();
        entryentity.stream().forEach(row -> supplierIds.add(row.getLong("supplier_id")));
        Map<String, DynamicObject> entryTrunsMap = new HashMap<>();
        // getQuoMaxEntry fills the map with entries keyed by supplier id as text, as the lookup
        // below expects. Suppliers with no entry in the map are kept.
        iQuoInquiryVerify.getQuoMaxEntry(bill, Arrays.asList(supplierIds.toArray(new Long[0])), entryTrunsMap);
        for (Iterator<Long> iterator = supplierIds.iterator(); iterator.hasNext(); ) {
            Long supplierId = iterator.next();
            DynamicObject entry = entryTrunsMap.get(String.valueOf(supplierId));
            if (entry != null) {
                if (isRemove(entry)) {
                    iterator.remove();
                }
            }
        }

        return Arrays.asList(supplierIds.toArray(new Long[0]));
    }

    /**
     * A supplier is dropped if it is marked NOTQUOTEDPRICE, or if its deadline is missing or has
     * passed. With a deadline of tomorrow it is kept, and with a deadline of yesterday or no
     * deadline it is dropped.
     */
    private boolean isRemove(DynamicObject entry) {
        if (SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(entry.getString("supentrystatus"))) {
            return true;
        }
        Object enddate = entry.get("deadline");
        if (enddate != null && !TimeServiceHelper.now().after((Date) enddate)) {
            return false;
        }
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setVisable();
    }

    /**
     * This only ever shows quoteunaudit and never hides it. It does so only when the first
     * material row has status "A", origin is "2" and bill status is "C"; an empty material entry
     * leaves the button as it is.
     */
    private void setVisable() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        String origin = dataEntity.getString("origin");
        String billstatus = dataEntity.getString("billstatus");
        DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
        if (materialentry.size() > 0) {
            DynamicObject row = materialentry.get(0);
            String entrystatus = row.getString("entrystatus");
            if ("A".equals(entrystatus) && "2".equals(origin) && "C".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[]{"quoteunaudit"});
            }
        }
    }

    /**
     * The check is repeated after audit because the bill status it tests may have changed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("audit".equals(operate)) {
            setVisable();
        }
    }

    /**
     * The parent currency logic receives an empty prefix.
     */
    @Override
    protected String getPreTag() {
        return "";
    }

    /**
     * The material entry is the entry that the parent currency logic, row selection and totals all
     * work on.
     */
    @Override
    protected String getEntryEntity() {
        return "materialentry";
    }

    /**
     * The target currency is the bill's curr_id.
     */
    @Override
    protected long getTargetCurr() {
        return getModel().getDataEntity().getLong("curr_id");
    }


}
