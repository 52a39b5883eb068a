/*
 * Narrows and speeds up the entry grids of the form that holds the round details of a multi-round
 * quote. The material picker on the specify entry only lists entries that belong to the same
 * inquiry and are not already chosen. The new-supplier and new-material operations leave a flag in
 * the page cache. The row-added handler, which runs afterwards, reads that flag, opens the picker
 * in the first new row and then clears the flag. When data is bound, the advanced panel is hidden
 * for a total inquiry that is not enabled.
 */
package kd.scm.sou.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 需求定制中多轮报价进入轮次信息单据的多轮报价进入指定物料 插件
 */
public class SouTurnsQuoteMaterialFilterPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        // Registers this plugin as the before-select listener so that beforeF7Select runs for the
        // material picker; if the form has no such control, no filter is ever applied.
        BasedataEdit inquiryentry = (BasedataEdit) this.getControl("inquiryentry");
        if (inquiryentry != null) {
            inquiryentry.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if ("inquiryentry".equals(name)) {// 物料分录
            List<QFilter> filters = e.getCustomQFilters();
            // Gathers the inquiry entry ids already used by rows of the specify entry so the
            // picker cannot offer the same entry twice, e.g. rows pointing at 101 and 102 give the
            // filter id not in (101, 102).
            DynamicObjectCollection entryspecify = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryspecify");
            List<Long> entryIds = new ArrayList<>(entryspecify.size());
            for (DynamicObject entry : entryspecify) {// 物料分录中已经选过的不让选
                long entryId = entry.getLong("inquiryentry_id");
                entryIds.add(entryId);
            }
            // The not-in filter is added only when at least one id was gathered.
            if (!entryIds.isEmpty()) {
                filters.add(new QFilter("id", "not in", entryIds));
            }
            // Limits the choices to entries of the inquiry named in this form's billid field.
            Object billid = this.getModel().getValue("billid");
            filters.add(new QFilter("billid", "=", billid));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operate = source.getOperateKey();
        // The flag is set before the operation adds its row, so afterAddRow can tell a row added
        // by a button from rows added any other way.
        if ("newentry".equals(operate)) {// 新增供应商按钮
            this.getView().getPageCache().put("supplierF7", "1");
        } else if ("newmaterial".equals(operate)) {// 新增物料按钮
            this.getView().getPageCache().put("materialF7", "1");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object billPk = param.get("billid");
        if (billPk != null) {
            DynamicObject info = QueryServiceHelper.queryOne("sou_inquiry", "id,totalinquiry", new QFilter[]{new QFilter("id", "=", billPk)});
            Boolean enable = (Boolean) this.getModel().getValue("enable");
            boolean totalinquiry = info.getBoolean("totalinquiry");
            // Hides the panel only when the inquiry is a total inquiry and enable is explicitly
            // false; a null enable leaves the panel visible.
            if (totalinquiry && enable != null && !enable) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"specifyadvconap"});
            }
        }
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if ("entrysupplier".equals(name)) {// 新增供应商
            this.openF7Form(rowDataEntities, "supplierF7", "suppliernumber");
        }
        if ("entryspecify".equals(name)) {// 新增物料
            this.openF7Form(rowDataEntities, "materialF7", "inquiryentry");
        }
    }

    /**
     * 新增行时判断：若新增行由新增供应商/物料按钮触发（页面缓存中有对应标记），则自动打开首个新增行的F7列表框
     */
    private void openF7Form(RowDataEntity[] rowDataEntities, String f7type, String name) {
        String firstF7 = this.getView().getPageCache().get(f7type);// 是否可以直接点击打开F7列表框
        // When the event carries no rows, nothing is opened and the flag stays in the cache.
        if (rowDataEntities.length > 0) {// 只对首个新增行打开
            RowDataEntity entitie = rowDataEntities[0];
            BasedataEdit f7Edit = (BasedataEdit) this.getView().getFlexControl(name, entitie.getRowIndex());
            // The picker opens only when the button set the flag, and the flag is removed either
            // way so a later row add does not open the picker again.
            if (StringUtils.isNotBlank(firstF7)) {
                f7Edit.click();
            }
            this.getView().getPageCache().remove(f7type);// 用完就给清掉，以防对后续操作造成影响
        }
    }

}
