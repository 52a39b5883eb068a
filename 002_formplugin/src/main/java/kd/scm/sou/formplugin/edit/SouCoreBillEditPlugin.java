/*
 * Base bill plugin for sourcing documents. On a new bill it picks a default purchase org, and
 * after binding, audit or unaudit it activates the status tab. On every property change the static
 * ICal calculator runs first, then material, person, qty and unit changes get their own handling.
 * The material, qty and unit branches end in processBaseQty, which converts the row quantity into
 * the basic unit when the entry has basicunit and basicqty fields. Subclasses supply the status
 * tab key through getStatusTabVal and can replace the calculator through setCal.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.PersonChangeUtil;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.ICal;

public class SouCoreBillEditPlugin extends AbstractBillPlugIn {
    /**
     * Static, so one calculator is shared by every instance of this plugin and its subclasses;
     * setCal replaces it for all open forms, not just the calling one.
     */
    private static ICal cal = new CalImpl();
    @Override
    public void afterCreateNewData(EventObject eventobject) {
        IDataModel model = this.getModel();
        String entityId = this.getView().getEntityId();
        List<Long> permissionOrgs = OrgUtil.getAllPurPermssionOrgs(entityId);
        Long currOrg = RequestContext.get().getOrgId();
        // Current org if the user may purchase for it, else the first permitted org, else 0; e.g.
        // permitted [100, 200] with current org 300 gives 100.
        if(permissionOrgs.contains(currOrg)){
            model.setValue("org",currOrg);
        }else if(permissionOrgs.size() > 0){
            model.setValue("org", permissionOrgs.get(0));
        }else{
            model.setValue("org", 0);
        }
    }

    @Override
    public void itemClick(ItemClickEvent itemClickEvent) {
    }
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // The tab key is getStatusTabVal() plus "tab"; the dirty flag is cleared afterwards so
        // values set while binding do not mark the bill as modified.
        BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
        getModel().setDataChanged(false);
    }
   /**
    * Empty in this class, giving the key "tab"; subclasses override it to point at their own
    * status tab.
    */
   protected String getStatusTabVal() {
        return "";
   }

   @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
       super.afterDoOperation(afterDoOperationEventArgs);

       String operateKey =  afterDoOperationEventArgs.getOperateKey();
       // Audit and unaudit change the bill status, so the status tab is activated again;
       // deleteentry sums quantities again only on sou_inquiry.
       switch (operateKey) {
           case "audit":
               BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
               break;
           case "unaudit":
               BillFormUtil.activeTab(this.getView(), "status_tabap", this.getStatusTabVal() + "tab");
               break;
           case "deleteentry":
               //只有询价单删除分录后才重新汇总数量
               if("sou_inquiry".equals(this.getView().getEntityId())) {
                   cal.calSumQty(getModel(), "materialentry");
               }
               break;
           default:
               break;
       }
   }

    /**
     * 加载默认值
     */
    public void initEntryDefaultData(DynamicObject entry){
	}

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // For each changed row cal.proChanged runs before the switch below, whatever the property
        // is.
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = model.getEntryCurrentRowIndex("materialentry");
            // Selecting the changed row keeps the grid focus on the row whose values are being
            // recalculated.
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                EntryGrid grid = (EntryGrid) this.getControl("materialentry");
                grid.selectRows(rowIndex, true);
            }
            Object modelValue = null;
            //计算相关字段之间的关联计算
            cal.proChanged(model, "materialentry", propertyName);
            switch (propertyName){
                case "material":
                    modelValue = model.getValue(propertyName, rowIndex);
                    //物料，根据物料带出相关信息
                    if (modelValue instanceof DynamicObject) {
                        MaterialUtil.materialChanged(model, propertyName, (DynamicObject)modelValue, "materialentry", rowIndex);
                        // 数量带出
                        BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
                        // 物料带出后执行基本单位数量的带出
                        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
                        // 如果单位为空，这里默认给一个0的值
                        Long unitId = 0L;
                        if (unit != null) {
                            unitId = unit.getLong("id");
                        }
                        DynamicObject dataEntity = getModel().getDataEntity(true);
                        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
                        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
                        // The base-quantity step needs qty and unit on the entry; processBaseQty
                        // further requires basicunit and basicqty.
                        if(properties.containsKey("qty") &&  properties.containsKey("unit")){
                            this.processBaseQty(unitId, qty, rowIndex);
                        }
                    }
                    break;
                case "person":
                    //人员，联动修改相关的采购员，采购组信息等
                    modelValue = model.getValue(propertyName, rowIndex);
                    PersonChangeUtil.personChange(model, (DynamicObject)modelValue);
                    break;
                case "qty":
                    //数量，执行基本单位数量的带出
                    modelValue = changeData.getNewValue();
                    // A cleared quantity is converted as zero so basicqty is set to match.
                    if (modelValue == null) {
                        modelValue = BigDecimal.ZERO;
                    }
                    // Reads the unit id directly, so a row without a unit passes null as the
                    // source unit.
                    Long unitId = (Long) model.getValue("unit_id", rowIndex);
                    this.processBaseQty(unitId, (BigDecimal)modelValue, rowIndex);
                    break;
                case "unit":
                    // Clearing the unit leaves basicqty unchanged.
                    if (changeData.getNewValue() != null) {
                        BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
                        processBaseQty(((DynamicObject) changeData.getNewValue()).getLong("id"), qty, rowIndex);
                    }
                    break; 
                default:
                    break; 
            }
        }
    }
    /**
     * Converts qty from srcUnitId into the row's basic unit for the row's material through
     * BaseDataServiceHelper.getDesmuCount and stores the result in basicqty. Entries without
     * basicunit or basicqty fields are left untouched.
     */
    private void processBaseQty(Long srcUnitId, BigDecimal qty, int rowIndex) {
        IDataModel model = getModel();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        if(properties.containsKey("basicunit") &&  properties.containsKey("basicqty")){
            //数量。 执行基本单位数量的带出
            Long materialId = (Long) model.getValue("material_id", rowIndex);
            Long baseId = (Long) model.getValue("basicunit_id", rowIndex);
            // 根据单位带出基本单位数量
            BigDecimal desmuCount = BaseDataServiceHelper.getDesmuCount(materialId, srcUnitId, qty, baseId);
            // 设置基本数量
            this.getModel().setValue("basicqty", desmuCount, rowIndex);
        }
    }

    protected ICal getCal() {
        return cal;
    }

    /**
     * Writes the static field, so the new calculator is used by every instance.
     */
    protected void setCal(ICal cal) {
        SouCoreBillEditPlugin.cal = cal;
    }

}
