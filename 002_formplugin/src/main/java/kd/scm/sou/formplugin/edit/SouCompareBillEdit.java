/*
 * Drives the compare bill's edit form, which sets out the quotes returned for one inquiry side by
 * side. On binding it reads the linked inquiry, switches toolbar items by the integration config,
 * writes each quoting supplier's tax price into per-supplier price columns, and fills the page
 * cache with two maps: supplier id to quote bill number, and source entry id to the ids of
 * suppliers that quoted it. When a row's supplier changes, or its supplier picker opens, those
 * caches are read back, so afterBindData must run first. Operation hooks check inquiry state,
 * confirmed quantities and supplier status before operations run, and afterwards open forms,
 * re-run adoption or push orders.
 */
package kd.scm.sou.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.formplugin.SouCompareAssistantBatchPlugin;
import kd.scm.sou.formplugin.ext.AdoptionHelper;
import kd.scm.sou.formplugin.ext.AdoptionModel;

/**
 * Registers itself in registerListener as the supplier field's F7 listener and as the hyperlink
 * listener of both the quote grid and the material grid.
 */
public class SouCompareBillEdit extends SouCoreBillEditPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    private static Log log = LogFactory.getLog(SouCompareBillEdit.class);
    /**
     * Callback id for the submit confirmation raised in beforeItemClick and matched in
     * confirmCallBack.
     */
    private static final String CONFIRMCALLBACK = "CONFIRMCALLBACK";
    /**
     * Action id of the close callback of the conversion-rule list form, matched in closedCallBack.
     */
    private static final String ACTION_BOTPLIST = "botpList";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Changing the tax amount recomputes the adoption summary on the quote entry.
        if ("taxamount".equals(fieldKey)) {
            setQuoEntry();
        }
        // Only the first change in the change set is handled, so the code works on one row per
        // event.
        if ("supplier".equals(fieldKey)) {
            MultCurrencyCalImpl currCal = new MultCurrencyCalImpl();
            ChangeData[] changedData = e.getChangeSet();
            int rowIndex = changedData[0].getRowIndex();
            DynamicObject newValue = (DynamicObject) changedData[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) changedData[0].getOldValue();
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
            // Makes the changed row the grid's current row before its fields are rewritten below.
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                EntryGrid grid = (EntryGrid)this.getControl("materialentry");
                grid.selectRows(rowIndex, true);
            }

            // Acts only when a supplier is set and its primary key differs from the previous one,
            // compared as strings. Clearing the supplier or picking the same one leaves the row's
            // price data as it was.
            if (newValue != null && (oldValue == null || !StringUtils.equals(oldValue.getPkValue().toString(), newValue.getPkValue().toString()))) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                DynamicObject material = rowEntity.getDynamicObject("material");
                String srcentry = rowEntity.getString("srcentryid");
                Long srcentryId = null;

                // A blank or non-numeric srcentryid leaves srcentryId null, which skips the lookup
                // below; the parse error is only logged.
                try {
                    srcentryId = Long.valueOf(srcentry);
                } catch (NumberFormatException e1) {
                    log.error("SouCompareBillEdit NumberFormatException : " + e1);
                }

                // Reads the supplier-to-quote-bill-number map written by cacheQuoBillNo; a
                // supplier with no cached bill number gets no price lookup.
                String quoBillNo = this.getPageCache().get(newValue.getString("id"));
                if (material != null && StringUtils.isNotBlank(quoBillNo) && srcentryId != null) {
                    // The row's srcentryid is a quote entry id. This reads that quote entry's own
                    // srcentryid so getQuoInfoCol can find the new supplier's line that answers
                    // the same source line.
                    DynamicObject quoRow = QueryServiceHelper.queryOne("sou_quote", "id,materialentry.srcentryid", new QFilter[]{new QFilter("materialentry.id", "=", srcentryId)});
                    String quoSrcEntryId = "";
                    if (quoRow != null) {
                        quoSrcEntryId = quoRow.getString("materialentry.srcentryid");
                    }

                    DynamicObjectCollection result = this.getQuoInfoCol(quoBillNo, newValue.getString("id"), material.getString("id"), quoSrcEntryId);
                    if (null != result && !result.isEmpty()) {
                        // quotecurr is set before beginInit, so it goes through normal change
                        // handling. The values after it are written inside the init block, which
                        // endInit closes.
                        this.getModel().setValue("quotecurr", result.get(0).get("materialentry.quotecurr.id"), rowIndex);
                        this.getModel().beginInit();
                        this.getModel().setValue("srcbillid", result.get(0).get("id"), rowIndex);
                        this.getModel().setValue("srcentryid", result.get(0).get("materialentry.id"), rowIndex);
                        this.getModel().setValue("entrydelidat", result.get(0).get("materialentry.delidate"), rowIndex);
                        this.getModel().setValue("entrydeliaddr", result.get(0).get("materialentry.deliaddr"), rowIndex);
                        this.changeEntryQuoteInfo(currCal, result, rowIndex);
                        this.setQuoEntry();
                        this.getModel().endInit();
                    }

                    // The row is refreshed even when no matching quote line was found.
                    this.getView().updateView("materialentry", rowIndex);
                }
            }
        }

    }

    /**
     * Copies the first matching quote line's exchange rate, tax rate, price and tax price into the
     * row. It then lets the currency calculator recompute the row from price or tax price, and
     * converts both prices into the header currency at that currency's price precision.
     */
    protected void changeEntryQuoteInfo(MultCurrencyCalImpl currCal, DynamicObjectCollection result, int rowIndex) {
        if (result != null && result.size() > 0) {
            Object price = result.get(0).get("materialentry.price");
            Object taxprice = result.get(0).get("materialentry.taxprice");
            Object exRate = result.get(0).get("materialentry.exrate");
            Object entryquotation = result.get(0).get("materialentry.entryquotation");
            this.getModel().setValue("exrate", exRate, rowIndex);
            this.getModel().setValue("taxrateid", result.get(0).get("materialentry.taxrateid.id"), rowIndex);
            this.getModel().setValue("taxrate", result.get(0).get("materialentry.taxrate"), rowIndex);
            this.getModel().setValue("price", price, rowIndex);
            this.getModel().setValue("taxprice", taxprice, rowIndex);
            Object currObj = this.getModel().getValue("curr");
            String taxtype = (String)this.getModel().getValue("taxtype");
            // For the two tax-inclusive tax types, recalculation is driven by the tax price; for
            // every other tax type it is driven by the net price.
            if (!TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxtype) && !TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxtype)) {
                currCal.proChanged(this.getModel(), "materialentry", "price");
            } else {
                currCal.proChanged(this.getModel(), "materialentry", "taxprice");
            }

            // The unit-tax fields are written only when the header currency and both quote prices
            // are present; otherwise they keep their old values.
            if (null != currObj && price != null && taxprice != null) {
                DynamicObject curr = (DynamicObject)currObj;
                BigDecimal exRate1 = exRate == null ? BigDecimal.ZERO : (BigDecimal)exRate;
                int scaleNumCurr = curr.getInt("priceprecision");
                // With entryquotation "1" the quote price is divided by the rate, otherwise it is
                // multiplied. At precision 2, price 700.00 with rate 7 gives 100.00 when divided
                // and 4900.00 when multiplied.
                if (entryquotation != null && entryquotation.equals("1")) {
                    this.getModel().setValue("excludeunittax", ((BigDecimal)price).divide(exRate1, scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
                    this.getModel().setValue("includeunittax", ((BigDecimal)taxprice).divide(exRate1, scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
                } else {
                    this.getModel().setValue("excludeunittax", ((BigDecimal)price).multiply(exRate1).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
                    this.getModel().setValue("includeunittax", ((BigDecimal)taxprice).multiply(exRate1).setScale(scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
                }
            }

        }
    }

    /**
     * Finds quote lines of the given bill number for this supplier and material whose entry status
     * is COMMON. A non-blank srcEntryId narrows the result to lines answering that inquiry source
     * entry. The supplier and material ids must parse as longs.
     */
    private DynamicObjectCollection getQuoInfoCol(String billNo, String supplierId, String materialId, String srcEntryId) {
        QFilter filter = (new QFilter("billno", "=", billNo)).and("supplier", "=", Long.valueOf(supplierId)).and("materialentry.material", "=", Long.valueOf(materialId)).and(new QFilter("materialentry.entrystatus", "=", BillEntryStatusEnum.COMMON.getVal()));
        if (StringUtils.isNotBlank(srcEntryId)) {
            filter.and("materialentry.srcentryid", "=", srcEntryId);
        }

        return QueryServiceHelper.query("quo_quote", "id,materialentry.id,materialentry.quotecurr.id,materialentry.price,materialentry.taxprice,materialentry.amount,materialentry.taxrateid.id,materialentry.exrate,materialentry.tax,materialentry.taxamount,materialentry.taxrate,materialentry.delidate,materialentry.deliaddr,materialentry.entryquotation", new QFilter[]{filter});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        switch(operateKey) {
            // Opens the compare tool for this bill in a new tab; the operation itself is not
            // cancelled.
            case "comparetool":
                this.billToComapreTool();
                break;
            // The result notice may be published only if an inquiry with this bill number has
            // bizstatus C. One row is enough to prove that, so the query is limited to 1.
            // Otherwise the user is told the linked inquiry is not in that state, and the
            // operation is cancelled.
            case "push1":
                IDataModel model = this.getModel();
                Object inquiryNo = model.getValue("inquiryno");
                String selectFields = "id,billno,bizstatus";
                QFilter filter1 = new QFilter("billno", "=", inquiryNo);
                QFilter filter2 = new QFilter("bizstatus", "=", "C");
                DynamicObjectCollection objs = QueryServiceHelper.query("sou_inquiry", selectFields, new QFilter[]{filter1, filter2}, "id desc", 1);
                if (objs.size() > 0) {
                    return;
                }

                this.getView().showMessage(ResManager.loadKDString("比价单关联的询价单项目状态不是已定标，不能发布结果公告。", "SouCompareBillEdit_7", "scm-sou-formplugin", new Object[0]));
                e.setCancel(true);
                break;
            // All four downstream-generating operations are refused once the linked inquiry has
            // ended.
            case "toeasorder":
            case "tocontract":
            case "updateappr":
            case "updateSupp":
                if (this.isInquiryEnd(String.valueOf(this.getModel().getValue("inquiryno")))) {
                    this.getView().showMessage(ResManager.loadKDString("该询价单已经终止，不允许生成下游单据。", "SouCompareBillEdit_6", "scm-sou-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            // The confirmed-quantity check runs only when controlqty is "2".
            case "submit":
                if ("2".equals(this.getModel().getValue("controlqty"))) {
                    this.checkCfmQty(e);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Sums confirmed qty per material number over all rows and cancels the submit when a sum
     * exceeds the inquiry quantity. Because put overwrites, a material's inquiry quantity is the
     * one on its last row. For example, two rows for material M with inquiryqty 100 and qty 60 and
     * 50 give 110, so M is listed. The tip is the material word, the numbers joined by commas,
     * then the adjust-quantity text.
     */
    private void checkCfmQty(BeforeDoOperationEventArgs e) {
        DynamicObjectCollection materialentry = this.getModel().getEntryEntity("materialentry");
        HashMap<String, BigDecimal> inquiryqtyMap = new HashMap();
        HashMap<String, BigDecimal> cfmqtyMap = new HashMap();

        for (DynamicObject entry : materialentry) {
            String key = entry.getDynamicObject("material").getString("number");
            inquiryqtyMap.put(key, entry.getBigDecimal("inquiryqty"));
            BigDecimal cfmQty = cfmqtyMap.get(key);
            if (cfmQty != null) {
                cfmqtyMap.put(key, cfmQty.add(entry.getBigDecimal("qty")));
            } else {
                cfmqtyMap.put(key, entry.getBigDecimal("qty"));
            }
        }

        Set<Map.Entry<String, BigDecimal>> entrySet = inquiryqtyMap.entrySet();
        StringBuilder stringBuilder = new StringBuilder();

        for (Map.Entry<String, BigDecimal> entry : entrySet) {
            String key = entry.getKey();
            BigDecimal inquiryQty = entry.getValue();
            // Only a sum strictly greater than the inquiry quantity is reported; a sum equal to it
            // passes.
            if (cfmqtyMap.get(key) != null && inquiryQty.compareTo(cfmqtyMap.get(key)) < 0) {
                if (stringBuilder.length() == 0) {
                    stringBuilder.append(ResManager.loadKDString("物料", "SouCompareBillEdit_12", "scm-sou-formplugin", new Object[0])).append(key);
                } else {
                    stringBuilder.append(",").append(key);
                }
            }
        }

        if (stringBuilder.length() != 0) {
            stringBuilder.append(ResManager.loadKDString("的确认数量之和不能超过询价数量，请调整。", "SouCompareBillEdit_13", "scm-sou-formplugin", new Object[0]));
            this.getView().showTipNotification(stringBuilder.toString());
            e.setCancel(true);
        }
    }

    /**
     * For the downstream item keys, any material row whose supplier status number is QZGYS blocks
     * the click with an error that lists those rows. The messages report such suppliers as
     * potential suppliers that must be certified first. For the submit button, the same rows raise
     * an OK/Cancel confirmation instead, and the click is cancelled until confirmCallBack answers.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (this.itemKeySetForQZGYS().contains(itemKey)) {
            List<Integer> indexOfQzgys = this.indexOfQzgys();
            if (!indexOfQzgys.isEmpty()) {
                this.getView().showErrorNotification(this.getModel().getValue("billno") + ":" + MessageFormat.format(ResManager.loadKDString("物料分录第{0}行供应商为潜在供应商，认证为正式供应商才能关联下游单据。", "SouCompareBillEdit_2", "scm-sou-formplugin", new Object[0]), CommonUtil.integerList2str(indexOfQzgys)));
                evt.setCancel(true);
                return;
            }
        }

        if ("bar_submit".equals(itemKey) && "submit".equals(evt.getOperationKey())) {
            List<Integer> indexOfQzgys = this.indexOfQzgys();
            if (!indexOfQzgys.isEmpty()) {
                // The click is cancelled here. On confirmation, confirmCallBack invokes the submit
                // operation directly rather than clicking the item again, so this check is not
                // repeated.
                this.getView().showConfirm(this.getModel().getValue("billno") + ":" + MessageFormat.format(ResManager.loadKDString("物料分录第{0}行供应商为潜在供应商，不是正式供应商，后续无法下推单据，是否继续提交？", "SouCompareBillEdit_3", "scm-sou-formplugin", new Object[0]), CommonUtil.integerList2str(indexOfQzgys)), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRMCALLBACK"));
                evt.setCancel(true);
            }
        }

    }

    /**
     * Toolbar item keys that are blocked while any row has a QZGYS supplier; a new set is built on
     * each call.
     */
    public Set<String> itemKeySetForQZGYS() {
        Set<String> itemKeySet = new HashSet();
        itemKeySet.add("bar_pusheas");
        itemKeySet.add("baritemap");
        itemKeySet.add("toorder");
        itemKeySet.add("tocontract");
        itemKeySet.add("updateappr");
        itemKeySet.add("updatesupp");
        return itemKeySet;
    }

    /**
     * Looks only at adopted quote rows and returns true at the first one whose supplier status
     * number is QZGYS.
     */
    public boolean hasQZGYS() {
        DynamicObjectCollection quoteRows = this.getModel().getEntryEntity("quoentry");

        for (DynamicObject quoteRow : quoteRows) {
            if (quoteRow.getBoolean("isadopt") && "QZGYS".equals(quoteRow.getString("entrysupplier.supplier_status.number"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects the seq values of matching rows, which are the row numbers put into the user
     * messages, not zero-based indexes.
     */
    private List<Integer> indexOfQzgys() {
        DynamicObjectCollection materialentryCol = this.getModel().getEntryEntity("materialentry");
        List<Integer> indexs = new ArrayList(materialentryCol.size());

        for (DynamicObject row : materialentryCol) {
            if ("QZGYS".equals(row.getString("supplier.supplier_status.number"))) {
                indexs.add(row.getInt("seq"));
            }
        }

        return indexs;
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operate = ((AbstractOperate)afterDoOperationEventArgs.getSource()).getOperateKey();
        // The switch runs only after a successful operation. The refresh below runs for the listed
        // keys whatever the result.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch(operate) {
                case "quotedetail":
                    // Adds the bill id and inquiry number to this form's custom parameters and
                    // passes that map to the modal quote-detail form.
                    FormShowParameter formParamter = this.getView().getFormShowParameter();
                    Map<String, Object> customerParam = formParamter.getCustomParams();
                    String inquiryno = this.getModel().getDataEntity(true).getString("inquiryno");
                    long id = this.getModel().getDataEntity(true).getLong("id");
                    customerParam.put("billId", id);
                    customerParam.put("inquiryno", inquiryno);
                    FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("sou_quoteinfo_detail", customerParam, null, ShowType.Modal);
                    this.getView().showForm(param);
                    break;
                case "mytrackup":
                    this.trackUp();
                    break;
                // Rebuilds the whole bill from the inquiry's quotes using the adoption rule named
                // by the operation key. Quote data is loaded in srcentryid order, the rule is
                // applied, both entries are cleared, the target entries are regenerated,
                // references are loaded and the bill is saved directly. If nothing is generated,
                // the entries stay cleared in the model and nothing is saved.
                case "adopttaxprice":
                case "adoptprice":
                case "adoptamount":
                case "adopttaxamount":
                    Map<String, Map<String, Object>> quoParams = AdoptionHelper.getQuoteDefaultParam((String)this.getModel().getValue("inquiryno"));
                    String orderBys = "materialentry.srcentryid asc";
                    AdoptionModel adoptionModel = new AdoptionModel("sou_comparetool");
                    // The assistant plugin instance supplies the quote-info blacklist map and is
                    // handed to the model as context for the data source and the target-bill
                    // conversion.
                    SouCompareAssistantBatchPlugin instance = TypesContainer.createInstance(SouCompareAssistantBatchPlugin.class);
                    instance.setAdoptionModel(adoptionModel);
                    adoptionModel.initDataSource("sou_quote", quoParams, orderBys, instance.getQuoteInfoBlackMap(), operate);
                    DynamicObject inquiry = AdoptionHelper.getInquiryObjByBillNo((String)this.getModel().getValue("inquiryno"), null, null, instance, "");
                    adoptionModel.adoptByRule(inquiry, adoptionModel.getRule().getRule(operate), null);
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    dataEntity.getDynamicObjectCollection("quoentry").clear();
                    dataEntity.getDynamicObjectCollection("materialentry").clear();
                    Object[] objs = adoptionModel.toTargetBill((String)this.getModel().getValue("inquiryno"), this.getModel().getDataEntity(true), instance);
                    if (objs.length > 0) {
                        BusinessDataServiceHelper.loadRefence(objs, this.getModel().getDataEntity(true).getDynamicObjectType());
                        SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
                        this.getView().updateView();
                    }
                    break;
                case "toeasorder":
                    this.toOrder(operate);
                    break;
                case "traceorder":
                    Object pkId = this.getModel().getValue("id");
                    SouCommonUtil.traceDowOrder(new Object[]{pkId}, this.getView());
            }
        }

        // Refreshes the whole view after these operations, including failed ones.
        if (operate.equals("mytrackup") || operate.equals("toeasorder") || operate.equals("traceorder") || operate.equals("adopttaxprice") || operate.equals("adoptprice") || operate.equals("adoptamount") || operate.equals("adopttaxamount") || operate.equals("quotedetail") || operate.equals("trackup") || operate.equals("trackdown") || operate.equals("audit") || operate.equals("unaudit") || operate.equals("unsubmit") || operate.equals("audit") || operate.equals("submit") || operate.equals("save")) {
            this.getView().updateView();
        }

    }

    /**
     * Checks view permission on the quote list and on the inquiry for this bill's organisation,
     * then drops the entities the user may not see from the tracked-bill map. If some were denied
     * and nothing remains, only the error is shown. Otherwise the tracker opens with what is left,
     * plus the permission message when anything was denied. With no permission problems it opens
     * even when no linked bills were found.
     */
    private void trackUp() {
        long pkId = (Long)this.getModel().getValue("id");
        List<String> errMsgList = new ArrayList();
        List<String> noPermBill = new ArrayList();
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_compare", "sou_quote")) {
            noPermBill.add("sou_quote");
            errMsgList.add(ResManager.loadKDString("您没有[报价查询]的[查询]操作的功能权限", "SouCompareBillEdit_4", "scm-sou-formplugin", new Object[0]));
        }

        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_compare", "sou_inquiry")) {
            noPermBill.add("sou_inquiry");
            errMsgList.add(ResManager.loadKDString("您没有[询价单]的[查询]操作的功能权限", "SouCompareBillEdit_5", "scm-sou-formplugin", new Object[0]));
        }

        // Messages are joined with a full-width comma.
        String errMsg = String.join("，", errMsgList);
        // Entity keys without matching rows are absent from the map, so a denied entity that had
        // no rows changes nothing.
        Map<String, HashSet<Long>> result = this.getTrackUpBill();
        result.entrySet().removeIf((entry) -> {
            return noPermBill.contains(entry.getKey());
        });
        if (!noPermBill.isEmpty() && result.isEmpty()) {
            this.getView().showErrorNotification(errMsg);
        } else {
            Map<String, Object> customParams = new HashMap();
            customParams.put("param", result);
            if (!errMsgList.isEmpty()) {
                customParams.put("permMsg", errMsg);
            }

            FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, (CloseCallBack)null, ShowType.MainNewTabPage);
            this.getView().showForm(formParam);
        }
    }

    /**
     * Maps entity key to the ids of quotes carrying this bill's inquiry number and of inquiries
     * with that bill number.
     */
    private Map<String, HashSet<Long>> getTrackUpBill() {
        Map<String, HashSet<Long>> resultMap = new HashMap();
        String inqueryBillNo = (String)this.getModel().getValue("inquiryno");
        DynamicObjectCollection quoteDyoCol = QueryServiceHelper.query("sou_quote", "id,inquiryno", new QFilter[]{new QFilter("inquiryno", "=", inqueryBillNo)});
        if (null != quoteDyoCol && quoteDyoCol.size() > 0) {
            List<Long> quoteIdList = DynamicObjectUtil.col2ListId(quoteDyoCol, "id");
            resultMap.put("sou_quote", new HashSet(quoteIdList));
        }

        DynamicObjectCollection inqueryDyoCol = QueryServiceHelper.query("sou_inquiry", "id,billno", new QFilter[]{new QFilter("billno", "=", inqueryBillNo)});
        if (null != inqueryDyoCol && inqueryDyoCol.size() > 0) {
            List<Long> inquiryIdList = DynamicObjectUtil.col2ListId(inqueryDyoCol, "id");
            resultMap.put("sou_inquiry", new HashSet(inquiryIdList));
        }

        return resultMap;
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit supplier = (BasedataEdit)this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
        EntryGrid headGrid = (EntryGrid)this.getView().getControl("quoentry");
        headGrid.addHyperClickListener(this);
        EntryGrid materialentry = (EntryGrid)this.getControl("materialentry");
        materialentry.addHyperClickListener(this);
        // Listens to the main toolbar so beforeItemClick can run its supplier-status checks.
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    /**
     * In the quote grid, opens the quote bill behind the clicked number. In the material grid,
     * opens the previous compare bill of the clicked row for viewing.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        EntryGrid grid = (EntryGrid)e.getSource();
        String gridKey = grid.getKey();
        Object val = null;
        int index = e.getRowIndex();
        String entityKey = null;
        String property = e.getFieldName();
        if ("quoentry".equals(gridKey)) {
            // The value and quotebillid are read without a row index, so they come from the grid's
            // current row.
            val = grid.getModel().getValue(property);
            Long idValue = (Long)grid.getModel().getValue("quotebillid");
            // Only the quobillno column gets an entity key; links in other columns pass a null
            // key.
            if ("quobillno".equals(property)) {
                entityKey = "sou_quote";
            }

            // A positive quote bill id opens the bill by id; otherwise it is opened by the link
            // value alone.
            if (idValue != null && idValue.compareTo(0L) > 0) {
                SouCompareBillUtil.showBillForm(val, entityKey, idValue, this.getView());
            } else {
                this.showBillForm(val, entityKey);
            }
        }

        if ("materialentry".equals(gridKey)) {
            // The previous compare bill's id is read from the clicked row's lastcompareid.
            String lastCompareId = (String)this.getModel().getValue("lastcompareid", index);
            OpenFormUtil.openBillPage(this.getView(), "sou_compare", lastCompareId, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
        }

    }

    public void showBillForm(Object val, String entityKey) {
        SouCompareBillUtil.showBillForm(val, entityKey, (Long)null, this.getView());
    }

    /**
     * Limits the supplier picker to suppliers that quoted the row's source line with a positive
     * tax price, and to suppliers passing the common valid-supplier filter. The id list comes from
     * the page cache keyed by the row's srcentryid, or else from queryQuoteSupInfos.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch(key) {
            case "supplier":
                int row = e.getRow();
                Object srcentryid = this.getModel().getValue("srcentryid", row);
                IDataModel model = this.getModel();
                List<Object> suplist = null;

                try {
                    String result = this.getPageCache().get(String.valueOf(srcentryid));
                    if (StringUtils.isNotBlank(result)) {
                        // A cached list is JSON written by setEntrySupName or queryQuoteSupInfos.
                        suplist = JacksonJsonUtil.fromJSON(result, List.class);
                    } else {
                        suplist = this.queryQuoteSupInfos(srcentryid);
                    }
                } catch (IOException ex) {
                    log.error("JacksonJson Exception!");
                }

                DynamicObjectCollection quoentrs = model.getEntryEntity("quoentry");
                // An empty id list adds no filter at all, so the picker then shows every supplier
                // it would normally show.
                if (quoentrs != null && suplist != null && suplist.size() > 0) {
                    ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", suplist));
                    formShowParameter.setCustomParam("setSupStatusShowAll", "true");
                    formShowParameter.getListFilterParameter().getQFilters().add(SouCommonUtil.validSupFilter());
                }
        }

    }

    /**
     * Returns the ids of suppliers whose quote lines answer the same inquiry source line, with
     * entry status A and a tax price above zero. A null or blank srcentryId, or the string "0",
     * returns an empty list and caches nothing. Otherwise the result is cached under srcentryId
     * even when empty, so the next picker opening skips the queries.
     */
    protected List<Object> queryQuoteSupInfos(Object srcentryId) {
        List<Object> supplierIds = new ArrayList(8);
        if (srcentryId != null && !StringUtils.isEmpty(srcentryId.toString()) && !"0".equals(srcentryId)) {
            // srcentryId is a quote entry id; its quote line gives the inquiry source id that all
            // competing quotes share.
            DynamicObject info = QueryServiceHelper.queryOne("sou_quote", "id,materialentry.srcentryid", new QFilter[]{new QFilter("materialentry.id", "=", Long.parseLong(srcentryId.toString()))});
            if (info != null) {
                DynamicObjectCollection infos = QueryServiceHelper.query("sou_quote", "id,supplier.id", new QFilter[]{new QFilter("materialentry.srcentryid", "=", info.getString("materialentry.srcentryid")).and("materialentry.entrystatus", "=", "A").and("materialentry.taxprice", ">", 0)});

                for (DynamicObject quote : infos) {
                    // A supplier with several qualifying quotes appears more than once; the
                    // picker's "in" filter is unaffected.
                    supplierIds.add(quote.getLong("supplier.id"));
                }
            }

            this.getPageCache().put(String.valueOf(srcentryId), JacksonJsonUtil.toJSON(supplierIds));
        }

        return supplierIds;
    }

    private void billToComapreTool() {
        Map<String, Object> paramMap = new HashMap();
        // The compare tool receives this bill's id under bidBillId.
        paramMap.put("bidBillId", this.getModel().getValue("id"));
        FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam("sou_comparetool", paramMap, (CloseCallBack)null, ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Verifies the bill for order push. A "true" result with an empty botp value pushes orders at
     * once, shows the result and reloads. A non-empty botp value is taken as a list of conversion
     * rules for the user to choose from. A "false" result shows the returned title and message.
     */
    private void toOrder(String itemKey) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<String, Object> resultMap = SouCompareBillUtil.verifyEASOrder(new DynamicObject[]{dataEntity});
        if ("true".equals(resultMap.get("succed"))) {
            if ("".equals(resultMap.get("botp"))) {
                IFormView view = this.getView();
                BillModel model = (BillModel)this.getModel();
                DynamicObject currentBill = model.getDataEntity(true);
                Map<String, Object> resultMsgMap = SouCompareBillUtil.toMultOrder(new DynamicObject[]{currentBill}, (String)null);
                // When the push returns no title or message, a generic failure with the no-data
                // text is shown instead.
                if (null != resultMsgMap.get("title") && null != resultMsgMap.get("message")) {
                    view.showMessage(resultMsgMap.get("title").toString(), resultMsgMap.get("message").toString(), MessageTypes.Default);
                } else {
                    view.showMessage(ResManager.loadKDString("单据生成失败", "SouCompareBillEdit_8", "scm-sou-formplugin", new Object[0]), ResManager.loadKDString("未返回数据", "SouCompareBillEdit_9", "scm-sou-formplugin", new Object[0]), MessageTypes.Default);
                }

                // Reloads the bill from the database so the rows show what the push wrote, then
                // refreshes the material grid.
                model.load(model.getPKValue());
                view.updateView("materialentry");
            } else {
                this.openBotpListPage(CommonUtil.objs2str(new Object[]{dataEntity.getPkValue()}), (List)resultMap.get("botp"), "order");
            }
        }

        if ("false".equals(resultMap.get("succed"))) {
            this.getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(), MessageTypes.Default);
        }

    }

    /**
     * Returns true only when an inquiry with this bill number has the END business status; a blank
     * number returns false without a query.
     */
    protected boolean isInquiryEnd(String inquiryNo) {
        if (StringUtils.isNotBlank(inquiryNo)) {
            QFilter qFilter = new QFilter("billno", "=", inquiryNo);
            qFilter.and("bizstatus", "=", BizStatusEnum.END.getVal());
            DynamicObject endedInquiry = QueryServiceHelper.queryOne("sou_inquiry", "id", new QFilter[]{qFilter});
            return endedInquiry != null;
        } else {
            return false;
        }
    }

    /**
     * Opens the modal rule picker for the given bill keys and target type. Its close is handled by
     * closedCallBack under the botpList action id.
     */
    private void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
        Map<String, Object> param = new HashMap();
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, "botpList"), ShowType.Modal);
        this.getView().showForm(formParam);
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        switch(closedCallBackEvent.getActionId()) {
            case "botpList":
                Object botpList_condition = closedCallBackEvent.getReturnData();
                // Closing the picker without data, or without a chosen rule, ends here with no
                // push.
                if (botpList_condition == null) {
                    return;
                }

                IFormView view = this.getView();
                BillModel model = (BillModel)this.getModel();
                DynamicObject currentBill = model.getDataEntity(true);
                Map<String, Object> result = (Map)botpList_condition;
                Object ruleNumber = result.get("rule");
                if (ruleNumber == null) {
                    return;
                }

                // Pushes orders with the chosen rule number, shows the result, then reloads the
                // bill so the rows show the push.
                Map<String, Object> resultMap = SouCompareBillUtil.toMultOrder(new DynamicObject[]{currentBill}, String.valueOf(ruleNumber));
                view.showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(), MessageTypes.Default);
                model.load(model.getPKValue());
                view.updateView("materialentry");
        }

    }

    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        // Defaults filled into a new bill are not treated as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Maps each material row's srcentryid, which is a quote entry id, to that quote entry's own
     * srcentryid. For example, a row with srcentryid "501" and quote entry 501 whose srcentryid is
     * 9001 gives "501" → 9001. The keys come from getString, so they are strings.
     */
    private Map<Object, Object> getSrcEntryidMap(DynamicObjectCollection entrs, DynamicObjectCollection quocols) {
        Map<Object, Object> srcentryidmap = new HashMap();

        for (DynamicObject compareRow : entrs) {
            String comsrcid = compareRow.getString("srcentryid");

            for (DynamicObject quoobj : quocols) {
                if (quoobj.get("entryid").toString().equals(comsrcid)) {
                    srcentryidmap.put(comsrcid, quoobj.get("materialentry.srcentryid"));
                }
            }
        }

        return srcentryidmap;
    }

    // Assigns each quoting supplier to one of the supplier price columns and hides the unused columns.
    private Map<Object, Object> getSupMap(DynamicObjectCollection quocols) {
        Map<Object, Object> supmap = new HashMap();
        Map<Object, Object> billnomap = new HashMap();
        Set<Object> quosupidset = new HashSet();
        EntryGrid materialGrid = (EntryGrid)this.getView().getControl("materialentry");
        List<String> supQuoNumColumn = this.getSupQuoNumColumn();
        int index = 0;
        String simpleName = "";
        String supPrice = null;
        List<String> colums = new ArrayList(8);

        for (DynamicObject supobj : quocols) {
            Object supid = supobj.get("supplier.id");
            Object billno = supobj.getString("billno");
            // A supplier takes a column only the first time it appears, in query order.
            if (supid != null && quosupidset.add(supid)) {
                // Once the columns run out, further suppliers get no column and no bill number.
                if (index < supQuoNumColumn.size()) {
                    supPrice = supQuoNumColumn.get(index);
                    FieldEdit fieldEditControl = (FieldEdit)this.getControl(supPrice);
                    if (null == fieldEditControl) {
                        // With no control for the column, the loop moves on without advancing
                        // index, so the next new supplier is tried on the same column.
                        continue;
                    }

                    simpleName = supobj.getString("supplier.name");
                    fieldEditControl.setCaption(new LocaleString(simpleName));
                    supmap.put(supid, supPrice);
                    billnomap.put(supid, billno);
                    // A blank supplier name keeps the column out of colums, so it is hidden below.
                    if (simpleName != null && !simpleName.trim().isEmpty()) {
                        fieldEditControl.setCaption(new LocaleString(simpleName));
                        materialGrid.setColumnProperty(supPrice, "text-align", "left");
                        this.getView().setVisible(true, new String[]{supPrice});
                        colums.add(supPrice);
                    }
                }

                ++index;
            }
        }

        this.fixQuoBillno(billnomap);
        // Every column not shown above is hidden; removeAll edits only the list built in this
        // call.
        if (colums.size() < supQuoNumColumn.size()) {
            supQuoNumColumn.removeAll(colums);

            for (String column : supQuoNumColumn) {
                this.getView().setVisible(Boolean.FALSE, new String[]{column});
            }
        }

        return supmap;
    }

    /**
     * Loads the inquiry's quote lines with billstatus C and entry status A, and assigns each
     * supplier a price column. For every material row, it writes each supplier's tax price for the
     * same inquiry source line into that supplier's column, converted by the quote rate at the
     * quote currency's precision. It also caches, under the row's srcentryid, the ids of suppliers
     * quoting above zero, for the supplier picker. The dirty flag is cleared at the end, so these
     * display values do not mark the bill as changed.
     */
    private void setEntrySupName() {
        IDataModel model = this.getModel();
        Object inquiryNo = model.getValue("inquiryno");
        DynamicObjectCollection entrs = model.getEntryEntity("materialentry");
        DynamicObjectCollection quoteCollections = QueryServiceHelper.query("quo_quote", "id,materialentry.id entryid,materialentry.srcentryid,billno,supplier.id,materialentry.inquiryqty,supplier.name,materialentry.taxprice,materialentry.material,materialentry.quotecurr.priceprecision,materialentry.exrate,materialentry.entryquotation", new QFilter[]{(new QFilter("inquiryno", "=", inquiryNo)).and(new QFilter("billstatus", "=", "C")).and(new QFilter("materialentry.entrystatus", "=", "A"))});
        Map<Object, Object> supmap = this.getSupMap(quoteCollections);
        Map<Object, Object> srcidmap = this.getSrcEntryidMap(entrs, quoteCollections);
        // i is the row index passed to setValue and advances with each material row.
        int i = 0;
        Object supPriceSb = null;
        if (entrs.size() > 0) {
            for (DynamicObject compareRow : entrs) {
                Object comsrcentryid = compareRow.get("srcentryid");
                Object quosrcid = srcidmap.get(comsrcentryid);
                List<Object> supIds = new ArrayList();
                if (quoteCollections.size() > 0) {
                    for (DynamicObject quoobj : quoteCollections) {
                        Object supid = quoobj.get("supplier.id");
                        Object srcentryid = quoobj.get("materialentry.srcentryid");
                        int scale = quoobj.getInt("materialentry.quotecurr.priceprecision");
                        BigDecimal taxprice = quoobj.getBigDecimal("materialentry.taxprice");
                        String entryquotation = quoobj.getString("materialentry.entryquotation");
                        if (srcentryid != null && srcentryid.equals(quosrcid)) {
                            supPriceSb = supmap.get(supid);
                            if (supPriceSb != null) {
                                // With entryquotation "1" the tax price is divided by the rate;
                                // for example 791.00 at rate 7 and precision 2 gives 113.00.
                                if (entryquotation != null && entryquotation.equals("1")) {
                                    this.getModel().setValue(String.valueOf(supPriceSb), taxprice == null ? BigDecimal.ZERO : taxprice.divide(quoobj.getBigDecimal("materialentry.exrate"), scale, RoundingMode.HALF_UP), i);
                                } else {
                                    // Rounding is HALF_UP. Scaling happens
                                    // before the multiply, so the result carries the rate's extra
                                    // decimals: 113.00 × 7.0000 gives 791.000000.
                                    this.getModel().setValue(String.valueOf(supPriceSb), taxprice == null ? BigDecimal.ZERO : taxprice.setScale(scale, RoundingMode.HALF_UP).multiply(quoobj.getBigDecimal("materialentry.exrate")), i);
                                }
                            }

                            if (taxprice != null && taxprice.compareTo(BigDecimal.ZERO) > 0) {
                                supIds.add(supid);
                            }
                        }
                    }

                    // The supplier list is cached even when empty, replacing any earlier list for
                    // that source entry.
                    this.getPageCache().put(String.valueOf(comsrcentryid), JacksonJsonUtil.toJSON(supIds));
                }

                ++i;
            }
        }

        this.getModel().setDataChanged(false);
    }

    /**
     * Recomputes the quote entry's adoption details from the material rows, then refreshes it and
     * clears the dirty flag when the quote entry exists.
     */
    private void setQuoEntry() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entrs = model.getEntryEntity("materialentry");
        DynamicObjectCollection quoentrs = model.getEntryEntity("quoentry");
        SouCompareBillUtil.setAdoptInfo(entrs, quoentrs);
        if (quoentrs != null) {
            this.getView().updateView("quoentry");
            this.getModel().setDataChanged(false);
        }

    }

    // Fills the quote bill numbers only when the first row has a supplier but no bill number yet.
    private void fixQuoBillno(Map<Object, Object> billnomap) {
        DynamicObjectCollection entrs = this.getModel().getEntryEntity("quoentry");
        if (entrs.size() > 0) {
            if (entrs.get(0).get("entrysupplier") == null || entrs.get(0).get("quobillno") != null && !entrs.get(0).get("quobillno").toString().trim().equals("")) {
                return;
            }

            // Values are written on the row objects, not through model.setValue; suppliers absent
            // from the map keep their blank number.
            for (DynamicObject quoteRow : entrs) {
                Object supid = quoteRow.getDynamicObject("entrysupplier").getPkValue();
                if (billnomap.get(supid) != null) {
                    quoteRow.set("quobillno", billnomap.get(supid));
                }
            }
        }

    }

    /**
     * Any pushresult other than "1", including an empty value, is stored as "0" before binding.
     */
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        if (!"1".equals(model.getValue("pushresult"))) {
            model.setValue("pushresult", "0");
        }

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With EAS configured the EAS push item replaces the item shown otherwise; without it the
        // opposite pair is shown.
        if (ApiConfigUtil.hasEASConfig()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_pusheas"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_pusheas"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"baritemap"});
        }

        if (ApiConfigUtil.hasCQScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pcbillno"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"tocontract"});
        }

        if (ApiConfigUtil.hasCQScmConfig()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"pobillno"});
        }

        String inquiryno = String.valueOf(this.getModel().getValue("inquiryno"));
        // The amount-based adoption buttons are shown only for inquiries flagged totalinquiry, and
        // the inquiry's attachments are shown in this form's panel.
        if (!StringUtils.isEmpty(inquiryno)) {
            DynamicObject inquiryObj = QueryServiceHelper.queryOne("sou_inquiry", "id,totalinquiry", new QFilter[]{new QFilter("billno", "=", inquiryno)});
            if (inquiryObj != null) {
                boolean totalinquiry = inquiryObj.getBoolean("totalinquiry");
                this.getView().setVisible(totalinquiry, new String[]{"adoptamount1"});
                this.getView().setVisible(totalinquiry, new String[]{"adopttaxamount"});
                List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments("sou_inquiry", inquiryObj.getLong("id"), "attachmentpanel");
                AttachmentPanel panel = (AttachmentPanel)this.getControl("inquiryattachpanel");
                panel.bindData(atts);
            }
        }

        DynamicObjectCollection entrs = this.getModel().getEntryEntity("materialentry");
        boolean isPushEasOrder = false;

        // Any row with an order bill number hides audit and unaudit.
        for (DynamicObject entry : entrs) {
            String poBillno = entry.getString("pobillno");
            if (poBillno != null && poBillno.trim().length() > 0) {
                isPushEasOrder = true;
            }
        }

        if (isPushEasOrder) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unaudit"});
        }

        // This runs after setEntrySupName, which fills blank quote bill numbers, so the cache
        // holds the filled numbers.
        this.setEntrySupName();
        // Supplier-to-bill-number entries written here are read when a row's supplier changes.
        this.cacheQuoBillNo();
    }

    /**
     * Stores each quote row's bill number under its supplier's primary key as a string. A supplier
     * on several rows keeps the last row's number.
     */
    private void cacheQuoBillNo() {
        IPageCache cache = this.getPageCache();
        DynamicObjectCollection dyoCol = this.getModel().getEntryEntity("quoentry");
        if (dyoCol != null && dyoCol.size() > 0) {
            for (DynamicObject dyo : dyoCol) {
                DynamicObject supplier = dyo.getDynamicObject("entrysupplier");
                if (null != supplier) {
                    cache.put(supplier.getPkValue().toString(), dyo.getString("quobillno"));
                }
            }
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Resubmits only for this form's confirmation and only when the dialog result compares
        // equal to Yes.
        if ("CONFIRMCALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            this.getView().invokeOperation("submit");
        }

    }

    // Collects the price fields of the material entry whose names end in "quote" followed by a number.
    protected List<String> getSupQuoNumColumn() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_compare");
        EntityType entityType = dataEntityType.getAllEntities().get("materialentry");
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<String> result = new ArrayList(8);

        for (IDataEntityProperty property : properties) {
            // The name must match as a whole: "quote1" and "supquote12" pass, "quote" and
            // "quote1a" do not. The result follows the entity's property order, which fixes the
            // order in which getSupMap hands out columns.
            if (property.getName().matches("\\w{0,}quote\\d+") && property instanceof PriceProp) {
                result.add(property.getName());
            }
        }

        return result;
    }
}
