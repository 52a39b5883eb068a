/*
 * Drives a notice edit form: it keeps a rich text editor and the stored content field in step,
 * shows or hides the supplier panel by supplier scope, fills the editor from a chosen notice
 * template, and fills default contact details for suppliers picked into the supplier entry.
 * Content flows into the editor after binding and after most operations, and flows back into the
 * model just before save or submit, so changing either direction means keeping the other in line.
 * A supplier pick goes from afterF7Select to queryLinkMans, which reads default contacts, and then
 * to setLinkManValues, which writes one entry row per supplier starting at the picked row.
 */
package kd.scm.sou.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.pds.common.noticetpl.IPdsNoticeInterface;
import kd.scm.pds.common.noticetpl.PdsNoticeTplContext;
import kd.scm.pds.common.noticetpl.PdsNoticeTplFactory;

import org.apache.commons.lang.StringUtils;

/**
 * 公告编辑界面
 */
public class SouNoticeEdit extends SouCoreBillEditPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * The supplier field gets both handlers, but the template field gets only the before-select
     * handler; the template control may be absent from the form, hence its null check.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final BasedataEdit supplier = this.getControl("supplier");
        final BasedataEdit noticetpl = this.getControl("noticetpl");
        supplier.addBeforeF7SelectListener(this::beforeF7Select);
        supplier.addAfterF7SelectListener(this::afterF7Select);
        if (noticetpl != null) {
            noticetpl.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    /**
     * A new bill starts with the panel state for its default supplier scope, an empty content
     * field and no due date, while the editor is given a single space rather than empty text.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        final String supscope = this.getModel().getValue("supscope").toString();
        SupScopeChanged(supscope);
        final RichTextEditor richTextEditor = this.getControl("richtexteditorap");
        richTextEditor.setText(" ");
        this.getModel().setValue("content", "");
        this.getModel().setValue("duedate", null);
    }

    /**
     * Pushes the stored content into the editor. It then hides the template field when the form is
     * opened from app "srm" and the new button when opened from "src". A copied bill, marked by
     * the custom param iscopy set to true, loses its reply entry rows.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final IDataModel dataModel = this.getModel();
        if (dataModel.getValue("content") != null) {
            final RichTextEditor richTextEditor = this.getControl("richtexteditorap");
            richTextEditor.setText(dataModel.getValue("content").toString());
        }
        final String appId = this.getView().getFormShowParameter().getAppId();
        if ("srm".equals(appId)) {
            this.getView().setVisible(false, new String[]{"noticetpl"});
        }
        if ("src".equals(appId)) {
            this.getView().setVisible(false, new String[]{"bar_new"});
        }
        final Boolean iscopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (null != iscopy && iscopy) {
            this.getModel().deleteEntryData("replyentity");
        }
    }

    /**
     * Editor text is copied into the content field only for save and submit, so any other
     * operation persists whatever content the model already held.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        final IDataModel model = this.getModel();
        final String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit": {
                final RichTextEditor richTextEditor = this.getControl("richtexteditorap");
                final String text = richTextEditor.getText();
                model.setValue("content", text);
                break;
            }
        }
    }

    /**
     * The preview item opens the current bill's id in form quo_notice as a modal with rights
     * granted.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "preview": {
                final Long id = (Long) this.getModel().getValue("id");
                this.showDetailPage(id);
                break;
            }
        }
    }

    private void showDetailPage(final Long id) {
        final BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("quo_notice");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("公告预览", "SouNoticeEdit_0", "scm-sou-formplugin", new Object[0]));
        showParameter.setPkId(id);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * After any operation except adding or deleting entry rows, the editor is reloaded from the
     * content field so it shows the model's content after the operation; a null content leaves the
     * editor as it was. A copy also clears the due date and marks the model unchanged, so that
     * clearing alone does not count as an unsaved edit.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        final IDataModel model = this.getModel();
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if (!operateKey.equals("newentry") && !operateKey.equals("deleteentry")) {
            final String text = (String) model.getValue("content");
            final RichTextEditor richTextEditor = this.getControl("richtexteditorap");
            if (null != text) {
                richTextEditor.setText(text);
            }
        }
        if ("copy".equals(operateKey)) {
            this.getModel().setValue("duedate", null);
            model.setDataChanged(false);
        }
    }

    /**
     * Only supscope and noticetpl are handled, and the new value is read from the data entity
     * rather than from the change arguments.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        if (!"supscope".equals(name) && !"noticetpl".equals(name)) {
            return;
        }
        final Object value = dataEntity.get(name);
        switch (name) {
            case "supscope": {
                SupScopeChanged(value.toString());
                break;
            }
            case "noticetpl": {
                this.noticeTplChanged(value);
                break;
            }
        }
    }

    /**
     * A null template, or one that is not a DynamicObject, sets the editor to empty text. Without
     * both a source bill id and a source bill type, the template's stored content_tag text is
     * shown as it is. With both, the source bill is loaded and the plugin that PdsNoticeTplFactory
     * picks for this template and bill builds the content.
     */
    public void noticeTplChanged(final Object noticeTpl) {
        final RichTextEditor richTextEditor = this.getControl("richtexteditorap");
        String content = "";
        if (null != noticeTpl && noticeTpl instanceof DynamicObject) {
            final DynamicObject noticeTplObj = (DynamicObject) noticeTpl;
            final DynamicObject dataEntity = this.getModel().getDataEntity();
            final String srcBillId = dataEntity.getString("srcbillid");
            final String srcBillType = dataEntity.getString("srcbilltype");
            if (StringUtils.isEmpty(srcBillId) || StringUtils.isEmpty(srcBillType)) {
                final QFilter contentFilter = new QFilter("id", "=", noticeTplObj.getPkValue());
                final DynamicObject noticeTplRow = QueryServiceHelper.queryOne("pds_noticetpl", "id,content,content_tag", contentFilter.toArray());
                richTextEditor.setText(noticeTplRow.getString("content_tag"));
                return;
            }
            // srcbillid is parsed as a long here, so it must hold a numeric id whenever a source
            // type is also set.
            final DynamicObject srcBillObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcBillId), srcBillType);
            final PdsNoticeTplContext noticeContext = TypesContainer.createInstance(PdsNoticeTplContext.class);
            noticeContext.setNoticeTpl(noticeTplObj).setBillObj(srcBillObj);
            final IPdsNoticeInterface pdsNoticePlugin = PdsNoticeTplFactory.getPdsNoticePluginInstance(noticeContext);
            content = pdsNoticePlugin.decorateContent(noticeContext);
        }
        richTextEditor.setText(content);
    }

    /**
     * Scopes "1" and "3" hide the supplier panel and delete every supplier entry row. Scope "2"
     * shows the panel and keeps its rows. Any other value leaves visibility unchanged, and the
     * panel is refreshed in every case.
     */
    public void SupScopeChanged(final String supScope) {
        switch (supScope) {
            case "1":
            case "3": {
                this.getView().setVisible(Boolean.FALSE, new String[]{"pl_supinfo"});
                this.getModel().deleteEntryData("entryentity");
                break;
            }
            case "2": {
                this.getView().setVisible(Boolean.TRUE, new String[]{"pl_supinfo"});
                break;
            }
        }
        this.getView().updateView("pl_supinfo");
    }

    /**
     * For the supplier list, this applies the supplier group standard and asks for suppliers of
     * every status. For the template list, it keeps only templates whose business object equals
     * the bill's source type. When there is no source type, it passes the bill's app id as
     * filterAppNumber instead.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("supplier".equals(fieldKey)) {
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            GroupStandardUtil.getSupplierGroupStandard(showParameter);
            showParameter.setCustomParam("setSupStatusShowAll", "true");
        } else if ("noticetpl".equals(fieldKey)) {
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            final String billtype = (String) this.getModel().getValue("srcbilltype");
            if (StringUtils.isNotBlank(billtype)) {
                final List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                final QFilter qFilter = new QFilter("bizobject", "=", billtype);
                qFilters.add(qFilter);
            } else {
                showParameter.setCustomParam("filterAppNumber", ((BillEntityType) this.getModel().getDataEntity().getDataEntityType()).getAppId());
            }
        }
    }

    /**
     * Picked suppliers arrive in one of three forms, tried in order: typed texts read as supplier
     * numbers, rows selected in the list as primary keys, or raw input values as id strings. The
     * first non-empty form is used and the rest are ignored. The last form writes from the entry's
     * current row rather than from the event's row index.
     */
    @Override
    public void afterF7Select(final AfterF7SelectEvent afterF7SelectEvent) {
        final BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
        final String fieldKey = source.getFieldKey();
        if ("supplier".equals(fieldKey)) {
            final IDataModel dataModel = this.getModel();
            final int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
            final List<String> inputTexts = afterF7SelectEvent.getInputTexts();
            if (inputTexts != null && inputTexts.size() > 0) {
                final Map<Object, Map<String, String>> dataMap = this.queryLinkMans(inputTexts, "number");
                this.setLinkManValues(inputTexts, dataMap, currentRowIndex);
                return;
            }
            final ListSelectedRowCollection rows = afterF7SelectEvent.getListSelectedRowCollection();
            final ArrayList<Object> supplierPks = new ArrayList<Object>();
            if (rows != null && rows.size() > 0) {
                rows.forEach(row -> supplierPks.add(row.getPrimaryKeyValue()));
                final Map<Object, Map<String, String>> linkMansById = this.queryLinkMans(supplierPks, "id");
                this.setLinkManValues(supplierPks, linkMansById, currentRowIndex);
                return;
            }
            final ArrayList<Object> inputValues = (ArrayList<Object>) afterF7SelectEvent.getInputValues();
            if (inputValues != null && inputValues.size() > 0) {
                // The query needs long ids, but the original strings are still passed on as lookup
                // keys, which matches the string keys queryLinkMans builds from supplierid.
                final Map<Object, Map<String, String>> linkMansById = this.queryLinkMans(CommonUtil.stringObjList2longObjList((List) inputValues), "id");
                final int rowIndex = dataModel.getEntryCurrentRowIndex("entryentity");
                this.setLinkManValues(inputValues, linkMansById, rowIndex);
            }
        }
    }

    /**
     * Writes contact, email and phone for each input on consecutive rows: with three suppliers
     * picked at row 2, rows 2, 3 and 4 are filled in input order. The lookup uses
     * input.toString(), so the map keys must be in that form, and a supplier with no default
     * contact has all three fields cleared.
     */
    private void setLinkManValues(final List inputList, Map<Object, Map<String, String>> dataMap, int rowIndex) {
        final IDataModel dataModel = this.getModel();
        for (Object input : inputList) {
            final Map<String, String> linkMan = dataMap.get(input.toString());
            if (linkMan != null && linkMan.size() > 0) {
                dataModel.setValue("supcontacter", linkMan.get("contactperson"), rowIndex);
                dataModel.setValue("supemail", linkMan.get("email"), rowIndex);
                dataModel.setValue("supphone", linkMan.get("phone"), rowIndex);
            } else {
                dataModel.setValue("supcontacter", null, rowIndex);
                dataModel.setValue("supemail", null, rowIndex);
                dataModel.setValue("supphone", null, rowIndex);
            }
            ++rowIndex;
        }
    }

    /**
     * Returns default contacts keyed by supplier id as text in "id" mode, or by supplier number
     * otherwise. In number mode the numbers are first resolved to ids through bd_supplier, and
     * each contact's supplierid is mapped back: number "S001" resolving to id 100 gives a contact
     * row for 100, stored under "S001". Only contacts with isdefault_linkman "1" are read, and
     * when one supplier has several, the row read last replaces the others.
     */
    private HashMap<Object, Map<String, String>> queryLinkMans(final Object pks, final String paramType) {
        final Map<Object, String> supMap = new HashMap<Object, String>(20);
        QFilter qFilter1;
        if ("id".equals(paramType)) {
            qFilter1 = new QFilter("supplierid", "in", pks);
        } else {
            final DynamicObjectCollection sups = QueryServiceHelper.query("bd_supplier", "id, number", new QFilter[]{new QFilter("number", "in", pks)});
            sups.forEach(sup -> supMap.put(sup.get("id"), sup.getString("number")));
            qFilter1 = new QFilter("supplierid", "in", supMap.keySet());
        }
        final DynamicObjectCollection linkedMans = QueryServiceHelper.query("bd_supplierlinkman", "supplierid, contactperson, phone, email,isdefault_linkman", new QFilter[]{qFilter1.and("isdefault_linkman", "=", "1")});
        final HashMap<Object, Map<String, String>> dataMap = new HashMap<Object, Map<String, String>>();
        for (final DynamicObject dyn : linkedMans) {
            final Map<String, String> info = new HashMap<String, String>();
            info.put("contactperson", (String) dyn.get("contactperson"));
            info.put("phone", (String) dyn.get("phone"));
            info.put("email", (String) dyn.get("email"));
            dataMap.put(paramType.equals("id") ? dyn.get("supplierid").toString() : supMap.get(dyn.get("supplierid")), info);
        }
        return dataMap;
    }
}
